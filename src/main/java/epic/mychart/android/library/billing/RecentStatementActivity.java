/*
 * Shows a customer's billing statements and opens each one as a PDF. The statements arrive either
 * inline in the intent from createStatementsIntent or, with createWebIntent, from a bill-detail
 * web request that showSignIn starts and whose callback fills the same fields. showStatements then
 * builds a clickable list or, for a lone viewable statement with nothing unviewable, opens its PDF
 * at once. onAppResult handles each PDF result and marks the statement viewed, and the bill
 * numbers of viewed statements gather in readIds, which finish returns to the caller.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class RecentStatementActivity extends TitledMyChartActivity
{
	private ArrayList<Statement> statements;

	private StatementAdapter statementAdapter;
	private boolean listShown;

	private boolean loadFromWeb;
	private String requestAccountId;
	private String requestAccountIdType;
	private String accountId;
	private BillSummary.BillingAccountType accountType;
	private boolean hasUnviewableStatements;

	/**
	 * Bill numbers of statements viewed during this visit; being a set, a statement viewed twice
	 * is recorded once.
	 */
	private final Set<String> readIds = new HashSet<>();
	/**
	 * Index of the statement whose PDF was last opened, which onStatementViewed marks; a list
	 * click sets it, or the single-statement path sets it to 0.
	 */
	private int selectedIndex;
	private Statement selectedStatement;
	/**
	 * Set in prepareContent; when false the list hides its icons and a single statement is never
	 * opened automatically.
	 */
	private boolean statementsViewable;

	public static Intent createWebIntent(Context context, String accountId, String accountIdType)
	{
		Intent intent = new Intent(context, RecentStatementActivity.class);

		intent.putExtra("ShouldLoadStatementsFromWeb", true);
		intent.putExtra("AccountID", accountId);
		intent.putExtra("AccountIdType", accountIdType);

		return intent;
	}

	public static Intent createStatementsIntent(Context context, ArrayList<Statement> statements, boolean hasUnviewableStatements)
	{
		Intent intent = new Intent(context, RecentStatementActivity.class);

		intent.putExtra("ShouldLoadStatementsFromWeb", false);
		intent.putExtra("Statements", statements);
		intent.putExtra("HasUnviewableStatements", hasUnviewableStatements);

		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();

		if (extras != null)
		{
			loadFromWeb = extras.getBoolean("ShouldLoadStatementsFromWeb", false);
			if (loadFromWeb)
			{
				requestAccountId = extras.getString("AccountID");
				requestAccountIdType = extras.getString("AccountIdType");
			}
			else
			{
				statements = extras.getParcelableArrayList("Statements");
				hasUnviewableStatements  = extras.getBoolean("HasUnviewableStatements");
				// The first statement supplies the account ID and type for the whole list;
				// showSignIn reports an error if either of them is still null.
				if (statements != null && statements.size() > 0)
				{
					accountId = statements.get(0).getAccountId();
					accountType = statements.get(0).getAccountType();					
				}
			}
		}
	}
	
	@Override
	protected boolean hasSession()
	{
		return false;
	}

	private void setUpList(boolean showIcons)
	{
		statementAdapter = new StatementAdapter(RecentStatementActivity.this, R.layout.wp_bil_recent_statement_list_item, statements, showIcons);
		ListView listView = findViewById(R.id.RecentStatments_HeaderList);
		listView.setAdapter(statementAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Remembered so onStatementViewed can mark this row when the PDF activity reports
				// back.
				selectedIndex = position;
				selectedStatement = statements.get(selectedIndex);
				openStatementPdf(selectedStatement);
			}
		});

		//allow nested scrolling
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
 		{
			listView.setNestedScrollingEnabled(true);
			listView.startNestedScroll(View.SCROLL_AXIS_NONE);
 		}
		listShown = true;
	}

	private void openStatementPdf(Statement statement)
	{
		Intent pdfIntent = BillingStatementPdfActivity.createIntent(this, statement);

		// onAppResult recognises this PDF's result by request code 1.
		startActivityForResult(pdfIntent, 1);
	}

	private void onStatementViewed()
	{
		if (statements != null)
		{
			// Marks the local copy viewed and records its bill number, so the caller learns of it
			// through finish; the adapter refresh then redraws the row.
			statements.get(selectedIndex).setViewed(true);
			if (readIds != null) readIds.add(statements.get(selectedIndex).getBillNumber());
		}
		if (statementAdapter != null) statementAdapter.notifyDataSetChanged();
		finishIfSingle();
	}

	private void finishIfSingle()
	{
		// For example, one statement with hasUnviewableStatements false finishes, while two
		// statements, or one with unviewable statements, keep the activity open.
		if (statements != null && statements.size() == 1 && !hasUnviewableStatements)
		{
			finish();
		}
	}

	private void showStatements()
	{
		// The list always shows when there's more than one statement.
		// For a single statement, it still displays the list when the "more web statements" banner should be shown.
		if (statements.size() > 1 || hasUnviewableStatements || !statementsViewable)
		{
			setUpList(statementsViewable);
		}
		else
		{
			// Example: a single viewable statement with nothing unviewable skips the list, selects
			// index 0 here and is opened directly below.
			selectedIndex = 0;
			selectedStatement = statements.get(0);
		}

		if (hasUnviewableStatements)
		{
			// if there are unviewable statements add a text line saying you can view them at the web site
			TextView textView = findViewById(R.id.RecentStatements_NonPDFAvailable);
			textView.setVisibility(View.VISIBLE);
			textView.setText(R.string.wp_billing_morewebstatements);
		}
		// These are exactly the conditions of the else branch above, so selectedStatement was
		// already set to statements.get(0).
		if (statements.size() == 1 && !hasUnviewableStatements && statementsViewable)
		{
			openStatementPdf(selectedStatement);
		}
		listShown = true;
	}
	
	@Override
    protected void loadContent()
    {
		// The adapter exists only after showStatements has built the list, so this refresh is
		// skipped on the single-statement path.
		if (statements.size() > 0 && statementAdapter != null) statementAdapter.notifyDataSetChanged();        
    }
	
	@Override
	protected boolean isSessionRequired()
	{
		return listShown;
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.wp_bil_recent_statements;
	}

	@Override
	protected Object getActivityData()
	{
		// Nothing is kept across a restore here; onCreate rebuilds the state from the intent
		// extras.
		return null;
	}

	@Override
	protected void saveState(Bundle outState) { }

	@Override
	protected void onRestoreState(Bundle savedInstanceState) { }

	@Override
	protected boolean handleRestoredData(Object data)
	{
		return false;
	}

    @Override
    public void finish()
    {
		// Always return valid result with the list of read IDs.
		Intent intent = getIntent();
    	// Writes into the activity's own launch intent, turning the set into an array; two viewed
    	// statements give a two-element array in set iteration order.
    	intent.putExtra("readIDs",readIds.toArray(new String[readIds.size()]));
        setResult(RESULT_OK, intent);
        super.finish();
    }

	@Override
	protected void prepareContent()
	{
        // The statementsViewable value decided here is read later by showStatements to choose
        // between the list and opening the PDF directly.
        setTitle(getString(R.string.wp_billing_recentstatementstitle));
		
		// Assume the statements can be viewed unless the check below says otherwise.
		statementsViewable = true;
		
		// PB accounts need the PBSTMTDTL patient permission to view statements.
		if (accountType == BillSummary.BillingAccountType.PB && !Session.hasPatientTag("PBSTMTDTL", Session.getUserAsPatient()))
		{
			statementsViewable = false;
		}
        
        // add background color
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null)
        {
            findViewById(R.id.RecentStatements_Container).setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }		
	}

	@Override
	protected void showSignIn()
	{
		if (loadFromWeb)
		{
			// Web path: statements are unknown until statementListener receives the bill detail,
			// which then calls showStatements itself.
			BillingWebRequests.requestBillDetailEncrypted(statementListener, true, "000", 0, requestAccountId, requestAccountIdType);
		}
		else
		{
			// Missing account data is reported through handleErrorResult, and showStatements is
			// still called afterwards.
			if (accountId == null || accountType == null)
			{
				handleErrorResult(null, true);
			}
			showStatements();
		}
	}

	@Override
	protected void onAppResult(int requestCode, int resultCode, Intent data)
	{
		super.onAppResult(requestCode, resultCode, data);

		if (requestCode ==  1)
		{
			// Result code 1 counts as viewed; any other result only closes the activity in the
			// single-statement case.
			if (resultCode == 1)
			{
				onStatementViewed();
			}
			else
			{
				finishIfSingle();
			}
		}
	}
	
    //callback for statement list
	private BillingWebRequests.BillDetailCallback statementListener = new BillingWebRequests.BillDetailCallback()
    {
    	@Override
    	public void onBillDetailLoaded(BillDetail billDetail)
    	{
    		// Replaces any earlier list with the server's list and takes the unviewable flag from
    		// the same response.
    		statements = billDetail.getStatements().getList();
    		hasUnviewableStatements = billDetail.isUnviewableStatementsAvailable();

    		if (statements != null)
    		{
    			// Get the account ID and type when possible.
    			if (statements.size() > 0)
    			{
    				accountId = statements.get(0).getAccountId();
    				accountType = statements.get(0).getAccountType(); 
    				
    				if (accountId == null || accountType == null)
    				{
    					handleErrorResult(null, true);
    				}
    			}
        		showStatements();
    		}
    		else
    		{
    			// A null list reports an error and skips showStatements entirely.
    			handleErrorResult(null, true);
    		}
    	}

    	@Override
    	public void onBillDetailError(ServerResponse error)
    	{
    		handleErrorResult(error, true);
    	}
    };
}
