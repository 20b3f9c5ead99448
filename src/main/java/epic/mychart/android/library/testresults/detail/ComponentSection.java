package epic.mychart.android.library.testresults.detail;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestComponent;
import epic.mychart.android.library.testresults.listeners.TestResultListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemGraphableComponent;
import epic.mychart.android.library.testresults.views.TestResultDetailItemPlainComponent;

import java.util.ArrayList;

/**
 * Contains the logic for presenting the components of a test result detail. Each test component will be presented using
 * the appropriate component view.
 */
public class ComponentSection extends TestResultDetailSection<ArrayList<TestComponent>> {

    public ComponentSection(ArrayList<TestComponent> detail, TestResultListener listener) {
        super(detail, listener);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_componentstitle);
    }

    @Override
    protected View createContentView(Context context) {
        //Divide this component array into components that should be displayed with a graph vs ones that should
        //not be.
        ArrayList<TestComponent> graphableComponents = new ArrayList<>();
        ArrayList<TestComponent> plainComponents = new ArrayList<>();
        // Graphable components are listed before plain ones; original order is kept only within
        // each group.
        for (TestComponent component : detail) {
            if (isGraphable(component)) {
                graphableComponents.add(component);
            } else {
                plainComponents.add(component);
            }
        }

        LinearLayout layout = createDividedLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        for (TestComponent component : graphableComponents) {
            TestResultDetailItemGraphableComponent graphableComponent = new TestResultDetailItemGraphableComponent(context);
            graphableComponent.bind(component);
            layout.addView(graphableComponent, layoutParams);
        }
        for (TestComponent component : plainComponents) {
            TestResultDetailItemPlainComponent plainComponent = new TestResultDetailItemPlainComponent(context);
            plainComponent.bind(component);
            layout.addView(plainComponent, layoutParams);
        }

        CardView componentCard = new CardView(context);
        componentCard.setRadius(0);
        componentCard.setUseCompatPadding(true);
        componentCard.setPreventCornerOverlap(true);
        componentCard.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        return componentCard;
    }

    @Override
    public boolean isAvailable() {
        // Assumes the list is non-null; an empty list hides the section.
        return detail.size() > 0;
    }

    @Override
    public boolean hasHeader() {
        return true;
    }

    /**
     * Detects if the given component should be displayed using a graph or not. The component must have a value and both
     * a high and low bound, the high bound must be greater than the low bound, and the value cannot lie too far outside
     * the bounds to be graphed.
     * @param testComponent A TestComponent instance being evaluated.
     * @return True if the component should be drawn with a graph, false otherwise.
     */
    private boolean isGraphable(TestComponent testComponent) {
        // Any NaN among value, high or low means the component cannot be graphed.
        if (Double.isNaN(testComponent.getNumericValue()) || Double.isNaN(testComponent.getNumericHigh()) || Double.isNaN(testComponent.getNumericLow())) {
            //The value must have a high and low to be graphed
            return false;
        } else if (testComponent.getNumericHigh() <= testComponent.getNumericLow()) {
            //There must be a range to show results in a graph
            return false;
        } else {
            /*
            In order to present a component using the formatted component graph version, it must have:
            - A value, a high and a low
            - A high greater than the low
            - A distance of the value from the bounds, plus a quarter of the range, of at most 4x the range
             */
            double range = testComponent.getNumericHigh() - testComponent.getNumericLow();
            // Example: low 10, high 20 gives range 10 and offset 2.5; value 55 gives distance 2.5
            // + 35 = 37.5, within 40, so it is graphed; value 58 gives 40.5 and is not.
            double offset = range * 0.25;
            double distance;

            if (testComponent.getNumericValue() > testComponent.getNumericHigh()) {
                distance = offset + (testComponent.getNumericValue() - testComponent.getNumericHigh());
            } else if (testComponent.getNumericValue() < testComponent.getNumericLow()) {
                distance = offset + (testComponent.getNumericLow() - testComponent.getNumericValue());
            } else {
                //The value is contained between the high and low
                distance = offset * 2;
            }
            return distance <= (range * 4.0);
        }
    }
}
