/*
 * Hosts the book reader fragment and turns user input into reading actions. Options-menu choices
 * change night mode or the per-book margin and font sizes, which are stored in Prefs under the
 * fragment's book key plus a suffix. Each such change ends in reload(), which rebuilds the
 * activity. When the fragment has reading history, the back key opens a context menu built from
 * that history. Picking an entry jumps back to that position, and the extra item closes the
 * activity. Volume keys turn pages only when the global preference allows it.
 */
package com.fennevio.reader;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.fennevio.util.Prefs;

import java.util.Stack;

@SuppressLint("NewApi")
public class BookActivity extends BaseActivity {

    /**
     * Set in onCreate, either as a newly added fragment or as the instance the fragment manager
     * already holds; every other method assumes it is non-null.
     */
    private BookReaderFragment bookFragment;

    /**
     * Item ids are history indexes, so onContextItemSelected can look the entries up again. Order
     * values run backwards, so the top of the stack is listed first: with three entries, indexes
     * 0, 1 and 2 get orders 3, 2 and 1.
     */
    private void buildHistoryMenu(ContextMenu menu) {
        String title = getResources().getString(R.string.history_return_to);
        Stack<BookReaderFragment.ReadPosition> history = bookFragment.getHistory();
        for (int i = 0; i < history.size(); i++) {
            // Gives the return-to text followed by a value such as "42.50%". The percent sign is
            // passed as an argument, so it needs no escaping in the format.
            String menuTitle = String.format("%s %.2f%s", title, history.get(i).getScrollPosition(), "%");
            menu.add(Menu.NONE, i, history.size() - i, menuTitle);
        }
        // Id -1 marks the item that leaves the book; it shares order value history.size() with the
        // oldest entry.
        menu.add(Menu.NONE, -1, history.size(), getResources().getString(R.string.return_to_books_list));
    }

    /**
     * When the preference is off, every event goes to the default dispatch. When it is on, only
     * the press (ACTION_DOWN) of volume down or volume up turns a page forward or back and is
     * consumed. Releases and other keys still go through the default dispatch.
     */
    private boolean handleVolumeKey(KeyEvent event) {
        boolean volumePageTurn = Prefs.readBoolean("pref_volume_buttons_change_page", false);
        boolean handled;
        if (!volumePageTurn) {
            handled = super.dispatchKeyEvent(event);
        } else {
            handled = true;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        bookFragment.scrollForward(false);
                        break;
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        bookFragment.scrollBack(false);
                        break;
                    default:
                        handled = super.dispatchKeyEvent(event);
                }
            } else {
                handled = super.dispatchKeyEvent(event);
            }
        }
        return handled;
    }

    /**
     * A stored size of 0 is the lowest value the decrease action allows, so a nonzero value means
     * the decrease item can be enabled.
     */
    private boolean hasMargin() {
        return 0 != Prefs.readInt(bookFragment.getBookKey() + "_marginSize", 0);
    }

    /**
     * Same rule as hasMargin, applied to the per-book font size.
     */
    private boolean hasFont() {
        return 0 != Prefs.readInt(bookFragment.getBookKey() + "_fontSize", 0);
    }

    public boolean autoTranslate() {
        return Prefs.readBoolean(bookFragment.getBookKey() + "_automatic_translation", false);
    }

    /**
     * Writes the cancelAutoHideBars flag before restarting. From Honeycomb on, recreate() rebuilds
     * the activity in place. On older releases the activity finishes and relaunches with the same
     * intent, so the same extras reach the new instance.
     */
    public void reload() {
        Prefs.writeBoolean("cancelAutoHideBars", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            recreate();
        } else {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any exception from the volume handling is logged, and the event is reported as unhandled
        // instead of crashing the activity.
        try {
            return handleVolumeKey(event);
        } catch (Exception ex) {
            Log.e("reader", "Error", ex);
            return false;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids come from buildHistoryMenu: -1 leaves the book, and any other id is an index into
        // the same history stack.
        if (item.getItemId() == -1) {
            finish();
        } else {
            BookReaderFragment.ReadPosition readPosition = bookFragment.getHistory().get(item.getItemId());
            bookFragment.returnTo(readPosition);
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this call comes ahead of
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_reader);
        // After a recreate the fragment manager restores the earlier fragment. A new one is added
        // only when none exists, which avoids two readers in the same container.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            bookFragment = new BookReaderFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, bookFragment).commit();
        } else {
            // reused instance
            bookFragment = (BookReaderFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
        // Registering this layout lets onKeyDown open the history menu on it.
        registerForContextMenu(findViewById(R.id.rlMainLayout));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        buildHistoryMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.book, menu);
        // Menu state is read from Prefs each time the menu is created. Every change reloads the
        // activity, so these states are fresh after each change.
        MenuItem item = menu.findItem(R.id.action_nightmode);
        item.setChecked(isNightMode());
        item = menu.findItem(R.id.action_decrease_margin);
        item.setEnabled(hasMargin());
        item = menu.findItem(R.id.action_decrease_font);
        item.setEnabled(hasFont());

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // With history, back shows the return menu and is consumed; without history it
                // falls through to the default back handling.
                if (bookFragment.hasHistory()) {
                    openContextMenu(findViewById(R.id.rlMainLayout));
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                bookFragment.cancelAutoHide();
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.action_nightmode) {
            item.setChecked(!item.isChecked());
            // Night mode uses one global key, unlike the per-book margin and font keys.
            Prefs.writeBoolean("nightmode", item.isChecked());
            reload();
        } else if (item.getItemId() == R.id.action_increase_margin) {
            String key = bookFragment.getBookKey() + "_marginSize";
            int marginSize = Prefs.readInt(key, 0);
            // Margin and font sizes are counters that start at 0 and have no upper bound. For
            // example, a stored 2 becomes 3 and the activity reloads.
            Prefs.writeInt(key, ++marginSize);
            reload();
        } else if (item.getItemId() == R.id.action_decrease_margin) {
            int marginSize = Prefs.readInt(bookFragment.getBookKey() + "_marginSize", 0);
            // At 0 nothing is written and no reload happens, so the value never goes below 0.
            if (marginSize != 0) {
                String key = bookFragment.getBookKey() + "_marginSize";
                Prefs.writeInt(key, --marginSize);
                reload();
            }
        } else if (item.getItemId() == R.id.action_increase_font) {
            String key = bookFragment.getBookKey() + "_fontSize";
            int fontSize = Prefs.readInt(key, 0);
            Prefs.writeInt(key, ++fontSize);
            reload();
        } else if (item.getItemId() == R.id.action_decrease_font) {
            String key = bookFragment.getBookKey() + "_fontSize";
            int fontSize = Prefs.readInt(key, 0);
            if (fontSize != 0) {
                Prefs.writeInt(key, --fontSize);
                reload();
            }
        } else {
            // Home finishes the activity, and the item is still passed to the superclass, whose
            // result is returned.
            if (item.getItemId() == android.R.id.home) {
                finish();
            }
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
