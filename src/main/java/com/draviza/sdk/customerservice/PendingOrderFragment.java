/*
 * Lists payment results stored on the device whose orders still wait for server confirmation, and
 * lets the user resubmit each one. onCreateView reads the stored list from PrefStore and hands it
 * to PaymentAdapter, using an empty list when PrefStore gives null. Each row's pay button calls
 * submitPayment, which posts the stored payment fields with the user's token to the order's
 * payments endpoint. Only a success code with a non-empty orderNum removes the entry, from both
 * PrefStore and the adapter list; any other outcome leaves it for another try.
 */
package com.draviza.sdk.customerservice;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draviza.sdk.R;
import com.draviza.sdk.api.ApiUrls;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.lib.network.NetworkClient;
import com.draviza.sdk.lib.network.callback.JsonCallback;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.pay.PaymentResult;
import com.draviza.sdk.util.LoadingManager;
import com.draviza.sdk.util.PrefStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PendingOrderFragment  extends Fragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.bbg_fragment_pendingorder, container, false);
		
		List<PaymentResult> paymentResults = PrefStore.getPaymentResults(getActivity());
		ListView pendingList = (ListView) result.findViewById(R.id.fragment_pending_list);
		
		// Substituting an empty list for null lets getCount and getView use payments without null
		// checks.
		PaymentAdapter paymentAdapter = new PaymentAdapter(paymentResults != null ? paymentResults : new ArrayList<PaymentResult>());
		pendingList.setAdapter(paymentAdapter);
		return result;
	}
	
	class PaymentAdapter extends BaseAdapter {
		
		/**
		 * This initial list is replaced by the constructor argument, so the adapter works on the
		 * caller's list object.
		 */
		List<PaymentResult> payments = new ArrayList<>();
		
		public PaymentAdapter(List<PaymentResult> payments) {
			this.payments = payments;
		}

		@Override
		public int getCount() {
			return payments.size();
		}

		@Override
		public Object getItem(int position) {
			return payments.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; nothing here relies on distinct ids.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Views are looked up once per inflated row and kept in the tag, so recycled rows skip
			// the findViewById calls.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.bbg_fragment_pendingorder_list, null);
				viewHolder.payButton = (Button) convertView.findViewById(R.id.fragment_pending_btn);
				viewHolder.titleView = (TextView) convertView.findViewById(R.id.fragment_pending_title);
				viewHolder.orderView = (TextView) convertView.findViewById(R.id.fragment_pending_order);
				viewHolder.timeView = (TextView) convertView.findViewById(R.id.fragment_pending_time);
				convertView.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final PaymentResult payment = payments.get(position);
			// A null name or price becomes "", so the title still renders as name and price joined
			// by two spaces.
			String productName = (payment.getProductName() != null) ? payment.getProductName() : "";
			String price = (payment.getPriceText() != null) ? payment.getPriceText() : "";
			viewHolder.titleView.setText(getString(R.string.bbg_text_pending_item, productName+"  "+price));
			viewHolder.orderView.setText(getString(R.string.bbg_text_pending_order, payment.getOrderNum()));
			viewHolder.timeView.setText(getString(R.string.bbg_text_pending_time, payment.getPurchaseDate() ));
			// The listener is rebound on each bind so a recycled row submits its current payment.
			viewHolder.payButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					submitPayment(payment);
				}
			});
			return convertView;
		}
		
		class ViewHolder {
			TextView titleView;
			TextView orderView;
			TextView timeView;
			Button payButton;
		}
		
		/**
		 * The loading indicator is dismissed on every exit: the missing-user return, the end of
		 * onSuccess and onError.
		 */
		private void submitPayment(final PaymentResult payment) {
			LoadingManager.getInstance().showLoading(getActivity());
			final MAPIUser user = PrefStore.getCurrentUser(getActivity());
			if (user == null) {
				LoadingManager.getInstance().dismissLoading();
				Toast.makeText(getActivity(), R.string.bbg_tips_account_exception, Toast.LENGTH_SHORT).show();
				return;
			}
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("orderNum", payment.getOrderNum());
			params.put("payResult", payment.getPayResult());
			params.put("payToken", payment.getPayToken());
			params.put("signature", payment.getSignature());
			params.put("channelOrderNum", payment.getChannelOrderNum());
			params.put("purchaseDate", payment.getPurchaseDate());
			params.put("protocolVersion", payment.getProtocolVersion());

			// Builds the endpoint as the order detail base URL + orderNum + "/payments".
			String url = ApiUrls.getInstance().getOrderDetailUrl() + payment.getOrderNum() + "/payments";
			NetworkClient.getInstance().postWithToken(url, params, user.getToken(), new JsonCallback() {

				@Override
				public void onSuccess(JSONObject data) {
					// A response without "code" defaults to FAIL_CODE, so it takes the default
					// branch and toasts desc, which is "" when absent.
					int code = data.optInt("code", ResultModel.FAIL_CODE);
					String desc = data.optString("desc");
					LogHelper.logCallSite("handlePaymentResult=" + data.toString());
					switch (code) {
					case ResultModel.SUCCESS_CODE:
						JSONObject orderData = data.optJSONObject("data");
						String orderNum = null;
						if (orderData != null) {
							orderNum = orderData.optString("orderNum");
						}
						// A success code with a missing or empty orderNum removes nothing and
						// shows no toast, so the row stays in place.
						if (orderNum != null && !"".equals(orderNum)) {
							// Success
							PrefStore.removePaymentResult(getActivity(), payment);
							// The same payment object taken from this list is removed, so
							// remove(Object) finds it without relying on equals.
							payments.remove(payment);
							notifyDataSetChanged();
						}
						break;
					default:
						Toast.makeText(getActivity(), desc, Toast.LENGTH_SHORT).show();
						break;
					}
					LoadingManager.getInstance().dismissLoading();
				}

				@Override
				public void onError(int errorCode, String errorMsg) {
					LoadingManager.getInstance().dismissLoading();
					Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
