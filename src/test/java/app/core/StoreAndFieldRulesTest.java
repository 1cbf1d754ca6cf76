/*
 * Runs two Robolectric checks. One shows that DataRepository.deleteRows honours a WHERE clause
 * written inline with an empty argument array. The other shows that InputValidators.checkEmail,
 * given false, accepts an empty field but still rejects a malformed address.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreAndFieldRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void deleteWithAnInlineConditionDeletesOnlyTheMatchingRows() {
		// Prepares the KioskDetails database before the repository opens it.
		new AssetDatabaseHelper(context, "KioskDetails").ensureDatabase(true, "KioskDetails");
		DataRepository store = new DataRepository(context, "KioskDetails");
		String[] columns = {"UserID", "Pin"};
		store.insertRow(columns, new String[]{"kiosk01", "1111"}, "KioskLoginDetails");
		store.insertRow(columns, new String[]{"kiosk02", "2222"}, "KioskLoginDetails");
		// Only the kiosk01 row matches, so exactly 1 is reported deleted and the kiosk02 row stays
		// for the lookup below.
		assertEquals(1, store.deleteRows("Pin='1111'", new String[0], "KioskLoginDetails"));
		assertEquals(1, store.findLoginsByPin("2222").size());
	}

	@Test
	public void anOptionalFieldIsCheckedOnlyWhenFilled() {
		EditText email = new EditText(context);
		// An empty field passes with false, because the format is checked only once there is text.
		assertTrue(InputValidators.checkEmail(email, false));
		email.setText("not-an-email");
		assertFalse(InputValidators.checkEmail(email, false));
		email.setText("kiosk@mpo.example.in");
		assertTrue(InputValidators.checkEmail(email, false));
	}
}
