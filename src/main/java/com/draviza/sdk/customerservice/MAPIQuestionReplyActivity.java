/*
 * Shows one customer-service question as a chat-style thread and lets the user send follow-up
 * replies, close the question and rate staff replies. onCreate reads the Question from the
 * launching intent, fills the question header and calls loadReplies. loadReplies replaces the
 * contents of the replies list from the server's JSON and redraws ReplyAdapter, which reads that
 * same list. Sending a reply or closing goes through CustomerServiceApi callbacks: a successful
 * send reloads the whole thread, and a successful close hides the input bar and close button and
 * publishes event 110.
 */
package com.draviza.sdk.customerservice;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draviza.sdk.R;
import com.draviza.sdk.api.CustomerServiceApi;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.Question;
import com.draviza.sdk.api.model.QuestionReply;
import com.draviza.sdk.customerservice.callback.CloseCallback;
import com.draviza.sdk.customerservice.callback.QuestionCallback;
import com.draviza.sdk.customerservice.callback.ReplyListCallback;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.util.NetworkUtil;
import com.draviza.sdk.util.PrefStore;
import com.draviza.sdk.util.ViewHelper;
import com.draviza.sdk.common.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MAPIQuestionReplyActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

	/**
	 * Backing list for ReplyAdapter; loadReplies clears and refills this same object in place, so
	 * the adapter never needs a new list reference.
	 */
	private List<QuestionReply> replies = new ArrayList<>();
	
	private ListView replyList;
	private ReplyAdapter replyAdapter;
	
	private View infoLayout;
	
	private EditText inputContent;
	
	private Question question;
	
	public int[] optionIndexes;
	private View bottomLayout;
	private ImageView closeButton;
	/**
	 * Maps the server's question type code to a localized label for the header; a code not in this
	 * map gives null from the lookup in bindQuestionInfo.
	 */
	public HashMap<String, String> questionTypeNames;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setFinishOnTouchOutside(false);
		// ADJUST_RESIZE shrinks the window when the keyboard opens, so the bottom input bar stays
		// visible above it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.mapi_activity_question_reply_layout);
		inputContent = (EditText)findViewById(R.id.input_content_et);
		// Caps a typed reply at 500 characters before it ever reaches submitReply.
		inputContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
		bottomLayout = findViewById(R.id.bottom_layout);
		closeButton = (ImageView)findViewById(R.id.close_button);
		optionIndexes = new int[] { 0, 1, 2, 4, 6 };
		
		questionTypeNames = new HashMap<>();
		questionTypeNames.put("RECHARGE", getString(R.string.bbg_text_purchases_problem));
		questionTypeNames.put("ACCOUNT", getString(R.string.bbg_text_account_problem));
		questionTypeNames.put("RAIDERS", getString(R.string.bbg_text_game_strategy_problem));
		questionTypeNames.put("QUERY", getString(R.string.bbg_text_query_record_problem));
		questionTypeNames.put("SUGGEST", getString(R.string.bbg_text_suggestions_feedback));
		questionTypeNames.put("BUG", getString(R.string.bbg_text_bug_problem));
		questionTypeNames.put("OTHERS", getString(R.string.bbg_text_other_problem));
		Intent intent = getIntent();
		// Without a "question" extra the activity toasts and finishes, returning before any code
		// below can dereference question.
		if (intent != null) {
			question = (Question) intent.getSerializableExtra("question");
			if (question == null) {
				NetworkUtil.showToast(this, "invalid data");
				finish();
				return;
			}
		}
		replyList = (ListView) findViewById(R.id.listview);
		// The header row is inflated with replyList as parent but not attached, so it gets list
		// layout params; it takes list position 0, shifting every reply one position down.
		ViewGroup headView = (ViewGroup) getLayoutInflater().inflate(
				R.layout.mapi_view_head_question_reply_list, replyList, false);
		replyList.addHeaderView(headView);
		replyAdapter = new ReplyAdapter();
		replyList.setAdapter(replyAdapter);
		replyList.setOnItemClickListener(this);

		// A finished question takes no new replies and cannot be closed again, so both the input
		// bar and the close button are hidden from the start.
		if("FINISHED".equals(question.getStatus())){
			bottomLayout.setVisibility(View.GONE);
			closeButton.setVisibility(View.GONE);
		}
		bindQuestionInfo();
		loadReplies(question.getId());
	}
	
	@Override
	public void onClick(View view) {
		// Dispatches on view id: back finishes, send posts the typed text, close asks for
		// confirmation first.
		int viewId = view.getId();

		if (viewId == R.id.back_layout) {
			finish();
		} else if (viewId == R.id.send_button) {
			String content = inputContent.getText().toString();
			// Empty text only shows a toast; text of spaces passes, since isEmpty checks length
			// only.
			if (TextUtils.isEmpty(content)) {
				showToast(getString(R.string.bbg_tips_feedback_content_can_not_empty));
			} else {
				CustomerServiceApi.getInstance().submitReply(MAPIQuestionReplyActivity.this,
				question.getId(), content, new QuestionCallback() {

					@Override
					public void onSuccess() {
						// Runs only after the server accepted the reply, so the input is cleared
						// and the thread reloaded only on success.
						onReplySent();
					}

					@Override
					public void onError(int code, String error) {
						showToast(error);
					}
				});
			}

		} else if (viewId == R.id.close_button) {
			showCloseConfirm();
		}
	
		
	}
	
	/**
	 * Only the OK button reaches closeQuestion; Cancel has an empty handler and the dialog simply
	 * dismisses.
	 */
	private void showCloseConfirm(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.bbg_title_draviza));
		builder.setMessage(getResources().getString(R.string.bbg_text_close_feedback_confirm));
		builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				closeQuestion();
			}});
		
		builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Opens a RatingDialog for one staff reply; the dialog stays open until a non-zero rating is
	 * submitted or it is cancelled.
	 */
	private void showRatingDialog(final QuestionReply reply) {
		final RatingDialog ratingDialog =  new RatingDialog(this);
		ratingDialog.setRatingCallback(new RatingDialog.RatingCallback() {
			@Override
			public void onRatingSubmit(float ratings) 
			{	
				// The bar value is rounded to whole stars, e.g. 2.5 becomes 3 and 0.4 becomes 0;
				// zero counts as no rating and keeps the dialog open with a hint toast.
				int ratingStars = Math.round(ratings);
				LogHelper.logDebug(ratingStars + " ratingStars in id:" + reply.getId() + ",questionId:" + reply.getQuestionId() + ",userId:" + reply.getUserId());
                if(ratingStars == 0){
                	Toast.makeText(MAPIQuestionReplyActivity.this, R.string.bbg_rating_dialog_text, Toast.LENGTH_SHORT).show();
                }else{
                	// The star count is stored on the reply and the list redrawn before any
                	// upload, so the stars stay shown even when no user is logged in and nothing
                	// is sent.
                	reply.setStars(ratingStars);
                	replyAdapter.notifyDataSetChanged();
                	ratingDialog.dismiss();
                	
                	//upload rating star to server
                	MAPIUser user = PrefStore.getCurrentUser(MAPIQuestionReplyActivity.this);
        			if (user != null && !TextUtils.isEmpty(user.getId())) {
        				// rateReply gets no callback here, so its success or failure is not
        				// reported back to this screen.
        				CustomerServiceApi.getInstance().rateReply(MAPIQuestionReplyActivity.this, reply.getId(), ratingStars, user.getToken());
        			}else{
        				showToast("you must login first");
        			}
                	
                }
			}

			@Override
			public void onCancel() {
				ratingDialog.dismiss();
			}
		}).show();
	}

	/**
	 * Asks the server to close the question; on success the UI matches the FINISHED state set in
	 * onCreate, and event 110 makes QuestionReplyFragment reload its list.
	 */
	private void closeQuestion() {
		if (this.question != null) {
			CustomerServiceApi.getInstance().closeQuestion(this, question.getId(), new CloseCallback(){

				@Override
				public void onSuccess() {
					showToast(getString(R.string.bbg_tips_feedback_close_success));
					bottomLayout.setVisibility(View.GONE);
					closeButton.setVisibility(View.GONE);
					//reload the question list
					EventPublisher.instance().publish(110);
				}

				@Override
				public void onError(int code, String error) {
					showToast(error);
				}});
		}
		
	}
	
	/**
	 * Called only from the submitReply success callback, so the typed text survives a failed send.
	 */
	private void onReplySent(){
		inputContent.setText("");
		loadReplies(question.getId());
	}
	
	/**
	 * On success with a non-null array, rebuilds replies from the JSON objects; missing keys fall
	 * back to the opt defaults of 0 or an empty string. A null array keeps the old list, but
	 * refreshList still runs.
	 */
	private void loadReplies(long questionId){
		CustomerServiceApi.getInstance().loadReplies(this,
				questionId, new ReplyListCallback() {

					@Override
					public void onSuccess(JSONArray data) {
						if (data != null) {
							replies.clear();
								for (int i = 0; i < data.length(); i++) {
									JSONObject item = data.optJSONObject(i);
									long id = item.optLong("id");
									long questionId = item.optLong("questionId");
									String content = item.optString("content");
									String userId = item.optString("userId");
									String createDate = item.optString("createdTime");
									String userName = item.optString("userName");
									// The adapter reads 0 here as the user's own message (right
									// side) and anything else as a staff message (left side).
									int fromUser = item.optInt("fromUser");
									// Zero means not rated yet, which is the only state in which
									// the adapter opens the rating dialog.
									int stars = item.optInt("star");
									String managerAccount = item.optString("managerAccount");
									QuestionReply reply = new QuestionReply();
				                    reply.setId(id);
				                    reply.setQuestionId(questionId);
				                    reply.setContent(content);
				                    reply.setCreateTime(createDate);
				                    reply.setUserId(userId);
				                    reply.setUserName(userName);
				                    reply.setFromUser(fromUser);
				                    reply.setStars(stars);
									reply.setManagerAccount(managerAccount);
				                    replies.add(reply);
								}
						}
						refreshList();
					}

					@Override
					public void onError(int code, String error) {
						showToast(error);
					}
		});
	}
	
	/**
	 * The header takes position 0, so with 3 replies the rows sit at 1 to 3 and the selection of
	 * replies.size()+1 is 4, aimed at the end of the list so the newest reply is shown.
	 */
	private void refreshList(){
		replyAdapter.notifyDataSetChanged();
		replyList.setSelection(replies.size()+1);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		
	}
	
	/**
	 * Returns without filling anything if the content view has no address_info_layout.
	 */
	private void bindQuestionInfo() {
		infoLayout = findViewById(R.id.address_info_layout);
		if (infoLayout == null) {
			return;
		}
		
		String questionType = questionTypeNames.get(question.getType());

		TextView contentTV = (TextView) infoLayout.findViewById(R.id.content_tv);
		TextView typeTV = (TextView) infoLayout.findViewById(R.id.question_type_tv);
		TextView timeTV = (TextView) infoLayout.findViewById(R.id.time_tv);

		contentTV.setText(question.getContent());
	    // Wraps the mapped type label in brackets, e.g. "[ " + label + " ]".
	    typeTV.setText("[ " + questionType + " ]");
		timeTV.setText(question.getCreateTime());
	}
	
	/**
	 * Reads the outer replies list directly; getItem and getItemId both return the position rather
	 * than the reply.
	 */
	public class ReplyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return replies.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final QuestionReply reply = replies.get(position);
			// Rows are recycled, so both branches below set the visibility of both sides;
			// otherwise a reused row could keep the other side showing.
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.mapi_item_question_replay_list, null);
			}
			RelativeLayout leftLayout = (RelativeLayout) ViewHelper.findView(convertView, R.id.left_layout);
			TextView leftContentTv = (TextView) ViewHelper.findView(convertView, R.id.left_msg_tv);
			RelativeLayout rightLayout = (RelativeLayout) ViewHelper.findView(convertView, R.id.right_layout);
			TextView rightContentTv = (TextView) ViewHelper.findView(convertView, R.id.right_msg_tv);
			TextView leftTimeTv = (TextView) ViewHelper.findView(convertView, R.id.left_time_tv);
			TextView rightTimeTv = (TextView) ViewHelper.findView(convertView, R.id.right_time_tv);
			TextView ratingTx = (TextView) ViewHelper.findView(convertView, R.id.left_time_ratingTx);
			RatingBar ratingBar = (RatingBar) ViewHelper.findView(convertView,R.id.left_time_ratingBar);
			View left_rating_layout = ViewHelper.findView(convertView, R.id.left_rating_layout);
			// fromUser 0 draws the user's own bubble on the right; any other value draws a staff
			// bubble on the left, with the manager account in the rating text.
			if(reply.getFromUser() == 0){
				leftLayout.setVisibility(View.GONE);
				rightLayout.setVisibility(View.VISIBLE);
				rightContentTv.setText(reply.getContent());
				rightTimeTv.setText(reply.getCreateTime());
			}else{
				leftLayout.setVisibility(View.VISIBLE);
				rightLayout.setVisibility(View.GONE);
				ratingTx.setText(getString(R.string.bbg_rating_dialog_star_text,reply.getManagerAccount()));
				leftContentTv.setText(reply.getContent());
				leftTimeTv.setText(reply.getCreateTime());
			}
			// Set on every row, including user rows, so a recycled row never keeps another reply's
			// stars.
			ratingBar.setRating(reply.getStars());//if stars is 0, show empty star
			
			// The listener is rebound on each bind so a recycled row rates its current reply; the
			// dialog opens only for unrated staff replies (stars 0 and fromUser 1).
			left_rating_layout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					if(reply.getStars() == 0 && reply.getFromUser() == 1){
						showRatingDialog(reply);
					}
				}});
			return convertView;
		}
	}
	
    /**
     * Short toast helper used by the API error callbacks and input checks.
     */
    protected void showToast(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
    protected void showLongToast(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
}
