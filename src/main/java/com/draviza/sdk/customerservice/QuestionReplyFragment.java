/*
 * Shows the current user's customer-service questions and opens MAPIQuestionReplyActivity for the
 * tapped one. loadQuestions fetches the list for the stored user, rebuilds the questions field and
 * toggles an empty-state text. It runs when the view is created and whenever the receiver built in
 * onCreate gets event 101 or 110; MAPIQuestionReplyActivity publishes 110 after closing a
 * question. Deleting asks for confirmation, then removes the question on the server and from the
 * local list.
 */
package com.draviza.sdk.customerservice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draviza.sdk.R;
import com.draviza.sdk.api.CustomerServiceApi;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.Question;
import com.draviza.sdk.common.BaseFragment;
import com.draviza.sdk.customerservice.callback.QuestionListCallback;
import com.draviza.sdk.customerservice.callback.RemoveCallback;
import com.draviza.sdk.event.BaseReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.util.PrefStore;
import com.draviza.sdk.util.ViewHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionReplyFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    	
        // questions is created here rather than at its declaration, so the adapter and onItemClick
        // depend on this method having run.
        View v = inflater.inflate(R.layout.bbg_fragment_question_reply_layout, null, false);
        questions = new ArrayList<>();

        emptyView = (TextView) v.findViewById(R.id.question_tv);
        listView = (ListView) v.findViewById(R.id.question_list_view);
        adapter = new QuestionAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        loadQuestions();
        return v;
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		
		// Both subscribed events just rerun loadQuestions; the receiver is detached in onDestroy.
		receiver = new BaseReceiver() {

			@Subscribe(event = 101)
			void onReloadEvent() {
				loadQuestions();
			}

			@Subscribe(event = 110)
			void onCloseEvent() {
				loadQuestions();
			}
		};
	}

    /**
     * Needs a stored user with a non-empty id; otherwise it shows the account-exception toast and
     * sends no request.
     */
    private void loadQuestions() {

        MAPIUser user = PrefStore.getCurrentUser(getActivity());
        if (user != null && !TextUtils.isEmpty(user.getId())) {
            CustomerServiceApi.getInstance().loadQuestions(getActivity(), user, new QuestionListCallback() {
                @Override
                public void onSuccess(JSONArray data) {
                    // A null array keeps the previous questions, but the empty state and the
                    // adapter are still refreshed.
                    if (data != null) {
                        questions.clear();
                        for (int i = 0; i < data.length(); ++i) {
                            JSONObject item = data.optJSONObject(i);
                            Question question = new Question();
                            long id = item.optLong("id");
                            String content = item.optString("content");
                            String picUrl = item.optString("picUrl");
                            String createDate = item.optString("createdTime");
                            String title = item.optString("title");
                            String status = item.optString("status");
                            String userId = item.optString("userId");
                            String type = item.optString("type");
                            // The adapter shows the new-reply icon only when this value is exactly
                            // 1.
                            int unreadReply = item.optInt("unreadReply");
                            question.setId(id);
                            question.setContent(content);
                            question.setImgUrl(picUrl);
                            question.setCreateTime(createDate);
                            question.setTitle(title);
                            question.setStatus(status);
                            question.setUserId(userId);
                            question.setType(type);
                            question.setUnreadReply(unreadReply);
                            questions.add(question);
                        }
                    }
                    // The empty text is shown for an empty list and hidden otherwise, so it is
                    // right after every successful load.
                    if(questions.size() == 0){
                    	emptyView.setVisibility(View.VISIBLE);
                    }else{
                    	emptyView.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onError(int code, String error) {
                	showShortToast(error);
                }
            });
        }else{
        	showShortToast(getString(R.string.bbg_tips_account_exception));
        }
     
    }
    
    /**
     * Only OK reaches removeQuestion; Cancel just dismisses the dialog.
     */
    private void confirmRemove(final Question question){
    	
    	new AlertDialog.Builder(getActivity())
		.setTitle(getResources().getString(R.string.bbg_title_draviza))
		.setMessage(getResources().getString(R.string.bbg_text_remove_feedback_confirm))
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeQuestion(question);
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
    	
    }
    
    /**
     * Checks the user again at delete time, since the stored user may have changed since the list
     * was loaded.
     */
    private void removeQuestion(final Question question){
    	
    	MAPIUser user = PrefStore.getCurrentUser(getActivity());
        if (user != null && !TextUtils.isEmpty(user.getId())) {
        	CustomerServiceApi.getInstance().removeQuestion(getActivity(),question.getId(),user,new RemoveCallback() {
    			@Override
    			public void onSuccess() {
    				questions.remove(question);
    				// The list only shrinks here, so the empty text only needs showing, never
    				// hiding.
    				if(questions.size() == 0){
    					emptyView.setVisibility(View.VISIBLE);
    				}
    				showShortToast(getString(R.string.bbg_tips_feedback_remove_success));
    				adapter.notifyDataSetChanged();
    			}
    			@Override
    			public void onError(int code, String error) {
    				showShortToast(error);	
    			}
    		});
        }else{
        	showShortToast(getString(R.string.bbg_tips_account_exception));
        }
    }

    public class QuestionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The null guard covers calls made before onCreateView has created the list.
            return questions == null ? 0 : questions.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns Integer 0 instead of a Question when the list does not exist yet.
            return questions == null ? 0 : questions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Question question = questions.get(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.mapi_item_question_list, null);
            }
            ImageView newFlagIV = (ImageView) ViewHelper.findView(convertView, R.id.new_flag_iv);
            TextView contentTV = (TextView) ViewHelper.findView(convertView, R.id.content_tv);
            TextView timeTV = (TextView) ViewHelper.findView(convertView, R.id.time_tv);
            ImageView deleteIV = (ImageView) ViewHelper.findView(convertView, R.id.delete_iv);
            TextView statusTV = (TextView) ViewHelper.findView(convertView, R.id.status_tv);
            
            if (question.getUnreadReply() == 1) {
            	newFlagIV.setVisibility(View.VISIBLE);
            } else {
            	newFlagIV.setVisibility(View.GONE);
            }

            contentTV.setText(question.getContent());
            timeTV.setText(question.getCreateTime());
            String statusStr = "";
            // Unknown status codes leave statusStr "", which also clears text left on a recycled
            // row.
            if ("UNDEALED".equals(question.getStatus())) {// no reply
            	statusStr = QuestionReplyFragment.this.getString(R.string.bbg_text_no_reply_status);
            } else if ("REPLYED".equals(question.getStatus())) {// already reply
            	statusStr = QuestionReplyFragment.this.getString(R.string.bbg_text_replied_status);
            } else if ("FINISHED".equals(question.getStatus())) {// already close
            	statusStr = QuestionReplyFragment.this.getString(R.string.bbg_text_feedback_closed_status);
            }
            statusTV.setText(statusStr);
            
            deleteIV.setClickable(true);
            // Rebinding the delete listener on each bind keeps a recycled row pointing at its
            // current question.
            deleteIV.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					confirmRemove(question);
				}});

            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has no header rows, so position indexes questions directly; the bound check
        // skips positions outside the list.
        if(position >= 0 && position < questions.size()){
        	Question question = questions.get(position);
        	if(question.getUnreadReply() == 1){
        		
        	}
        	Intent intent = new Intent(getActivity(), MAPIQuestionReplyActivity.class);
			// Sent under the "question" key that MAPIQuestionReplyActivity reads with
			// getSerializableExtra, finishing at once if it is absent.
			intent.putExtra("question", question);
            startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching stops event 101 or 110 from calling loadQuestions after the fragment is
        // destroyed.
        if (receiver != null) {
            receiver.detach();
        }
    }

    private ListView listView;
    private QuestionAdapter adapter;

    private List<Question> questions;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private TextView emptyView;

    private BaseReceiver receiver;

}
