/*
 * Screen that lists the recent payments handed to it in an intent extra. createIntent packs the
 * list under "PaymentList", and onSetupActivity unpacks it and sets dataReady. prepareContent
 * themes the container and builds the list hidden; loadContent later reveals it and sets
 * listLoaded. hasSession and isSessionRequired report those two flags to the base activity, and
 * getActivityData and handleRestoredData pass the payments list in and out.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;

import java.util.ArrayList;

public class RecentPaymentsActivity extends TitledMyChartActivity
{
	private ArrayList<RecentPayment> payments;

	private ListView listView;
	private boolean dataReady;
	private boolean listLoaded;
    private boolean restoredFromState;

	/**
	 * Returns null instead of an intent when payments is null, so callers must check the result
	 * before starting it.
	 */
	public static Intent createIntent(Context context, ArrayList<RecentPayment> payments)
	{
		Intent intent = new Intent(context, RecentPaymentsActivity.class);
		if (payments != null)
		{
			intent.putExtra("PaymentList", payments);
			return intent;
		}
		else return null;
	}

	private void setUpList()
	{
		RecentPaymentAdapter adapter = new RecentPaymentAdapter(this, R.layout.wp_bil_recent_payment_list_item, payments);
		listView = findViewById(R.id.RecentPayments_HeaderList);
		listView.setAdapter(adapter);
		listView.setVisibility(View.GONE);//will be marked visible on content load call. for now hide it
		
		//allow nested scrolling
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			// setNestedScrollingEnabled and startNestedScroll exist on View only from API 21,
			// which is why they sit behind the version check.
			listView.setNestedScrollingEnabled(true);
			listView.startNestedScroll(View.SCROLL_AXIS_NONE);
		}
	}

	@Override
	protected void loadContent()
	{
        // Relies on listView having been assigned by setUpList, which prepareContent calls.
        listView.setVisibility(View.VISIBLE);
        listLoaded = true;
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.wp_bil_recent_payments;
	}

	@Override
	protected boolean handleRestoredData(Object data)
	{
        // A null data leaves payments untouched and returns false unless an earlier call already
        // restored data.
        if (data != null) {
            payments = (ArrayList)data;
            restoredFromState = true;
        }
		return restoredFromState;
	}

	@Override
	protected boolean hasSession()
	{
        return listLoaded;
	}

	@Override
	protected boolean isSessionRequired()
	{
        return dataReady;
	}

	@Override
	public void onSetupActivity(Bundle savedInstanceState)
	{
		super.onSetupActivity(savedInstanceState);

        // When extras exist, the intent's list is assigned to payments, replacing any list that
        // handleRestoredData set before this call.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
       		payments = extras.getParcelableArrayList("PaymentList");

        dataReady = true;
	}

	@Override
	protected Object getActivityData()
	{
		return payments;
	}

	@Override
	protected void saveState(Bundle outState) { }

	@Override
	protected void onRestoreState(Bundle savedInstanceState) { }

    @Override
    protected void prepareContent()
    {
        setTitle(getString(R.string.wp_billing_recentpaymentstitle));

        // add background color
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null)
        {
            findViewById(R.id.RecentPayments_Container).setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        setUpList();
    }

	@Override
	protected void showSignIn()
	{
	}
}
