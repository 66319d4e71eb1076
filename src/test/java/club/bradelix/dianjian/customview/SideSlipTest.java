package club.bradelix.dianjian.customview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;

import club.bradelix.dianjian.AppTest;
import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.BlacklistActivity;

/** A row of a side-slip list, dragged slowly to the left and let go: it opens from half its buttons' width on. */
public class SideSlipTest extends AppTest {

    private static void touch(View list, long down, long at, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Down at (x, y) on the row, four moves to x - dx over 400 ms (far too slow for a fling), up. */
    private static void drag(View list, View row, float x, float y, int dx) {
        long down = SystemClock.uptimeMillis();
        touch(list, down, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 4; i++) touch(list, down, down + 100 * i, MotionEvent.ACTION_MOVE, x - dx * i / 4, y);
        assertEquals("the row follows the finger", dx, row.getScrollX());
        touch(list, down, down + 500, MotionEvent.ACTION_UP, x - dx, y);
        idle(600);
    }

    @Test
    public void belowHalfTheButtonsARowSpringsBackBeyondItOpensAndItsButtonActs() throws Exception {
        JSONObject other = server.seedUser(newTel(), "讨厌鬼", "pass1234").getJSONObject("user");
        String blocked = signIn("小白").getLong("id") + ">" + other.getLong("id");
        server.state().getJSONObject("blacklist").put(blocked, 1L);
        BlacklistActivity screen = open(BlacklistActivity.class);
        SideSlipRecyclerView list = screen.findViewById(R.id.blacklist_container);
        waitFor("the blacklist", () -> texts(list).contains("讨厌鬼"));
        View row = list.getChildAt(0);
        int buttons = ((ViewGroup) row).getChildAt(1).getWidth();
        float x = list.getWidth() - 20, y = row.getHeight() / 2f;

        drag(list, row, x, y, buttons / 2 - 4);
        assertEquals(0, row.getScrollX());
        drag(list, row, x, y, buttons / 2 + 4);
        assertEquals(buttons, row.getScrollX());

        // A tap on the revealed button lifts the block, and the row closes.
        long down = SystemClock.uptimeMillis();
        touch(list, down, down, MotionEvent.ACTION_DOWN, list.getWidth() - buttons / 2f, y);
        touch(list, down, down + 50, MotionEvent.ACTION_UP, list.getWidth() - buttons / 2f, y);
        waitFor("the removal", () -> !texts(list).contains("讨厌鬼"));
        assertFalse(server.state().getJSONObject("blacklist").has(blocked));
        assertEquals(0, row.getScrollX());
    }
}
