package epic.mychart.android.library.appointments;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import androidx.fragment.app.FragmentActivity;
import epic.mychart.android.library.appointments.ViewModels.AppointmentListItemType;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void views() throws Exception {
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        a.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        for (AppointmentListItemType t : AppointmentListItemType.values()) {
            try {
                t.getViewClass().getDeclaredConstructor(Context.class).newInstance(a);
                System.out.println("OK " + t);
            } catch (Throwable e) {
                System.out.println("FAIL " + t);
                Throwable c = e; while (c.getCause() != null) c = c.getCause();
                c.printStackTrace(System.out);
            }
        }
    }
}
