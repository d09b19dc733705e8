/*
 * Opens the database once, fills the drawer from getCategories and selects the first category when
 * any exist. Selecting a category records it in curCategory, highlights its drawer row, sets the
 * title and reloads that category's units. onRestart repeats the reload when the screen comes
 * back. A unit click passes the unit's id and title to LessonsActivity, and the favorites action
 * passes curCategory's id to LessonsFavoritesActivity.
 */
package vn.lanvetra.english_essays;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import vn.lanvetra.english_essays.adapter.DrawItemAdapter;
import vn.lanvetra.english_essays.adapter.UnitItemAdapter;
import vn.lanvetra.english_essays.dao.CategoryVO;
import vn.lanvetra.english_essays.dao.DBAdapter;
import vn.lanvetra.english_essays.dao.UnitVO;

/**
 * Shows the categories in a drawer and the units of the selected one, each with its completion
 * pie. A unit opens its lessons; the menu opens the category's favorites.
 */
public class MainActivity extends AppCompatActivity {

    private DBAdapter mDB;
    private DrawerLayout drawer_layout;
    private ListView list_view_categories, list_view_units;
    private DrawItemAdapter drawAdapter;
    /**
     * Drawer positions index this list directly.
     */
    private List<CategoryVO> lstCategories;
    /**
     * Replaced on each reload. Unit clicks index it by position, which matches the adapter built
     * from this same list.
     */
    private List<UnitVO> lstUnits;
    /**
     * Null until a category is selected, and stays null when there are none; onRestart and the
     * favorites action both check it.
     */
    private CategoryVO curCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mDB = new DBAdapter(this);
        mDB.open();

        drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        list_view_units = (ListView) findViewById(R.id.list_view_units);
        list_view_categories = (ListView) findViewById(R.id.list_view_categories);

        lstCategories = mDB.getCategories();
        drawAdapter = new DrawItemAdapter(this, R.layout.drawer_item_row, lstCategories);
        list_view_categories.setAdapter(drawAdapter);
        list_view_categories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Loads the tapped category before the drawer closes.
                selectCategory(position);
                drawer_layout.closeDrawer(GravityCompat.START);
            }
        });

        list_view_units.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is valid because the shown adapter was built from the current
                // lstUnits.
                UnitVO unit = lstUnits.get(position);
                Intent intent = new Intent(getBaseContext(), LessonsActivity.class);
                intent.putExtra("unit_id", unit.id);
                intent.putExtra("title", unit.title);
                startActivity(intent);
            }
        });

        // The home arrow opens the drawer here; see the home case in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // With no categories nothing is selected, and the unit list is given no adapter.
        if (!lstCategories.isEmpty()) {
            selectCategory(0);
        }
    }

    private void selectCategory(int position) {
        curCategory = lstCategories.get(position);
        // notifyDataSetChanged redraws the drawer so the highlight moves to the new row.
        drawAdapter.setSelectedItem(position);
        drawAdapter.notifyDataSetChanged();
        getSupportActionBar().setTitle(curCategory.title);
        showUnits();
    }

    // Re-read from the database, so each pie shows the completion that LessonsActivity stored.
    private void showUnits() {
        lstUnits = mDB.getUnits(curCategory.id);
        // A fresh adapter per reload, so no rows from the previous category remain.
        list_view_units.setAdapter(new UnitItemAdapter(this, R.layout.unit_item_row, lstUnits));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart follows onStop, for example on return from another screen. It is skipped while
        // no category is selected.
        if (curCategory != null) {
            showUnits();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                drawer_layout.openDrawer(GravityCompat.START);
                return true;
            case R.id.action_favorites:
                if (curCategory != null) {
                    Intent intent = new Intent(getBaseContext(), LessonsFavoritesActivity.class);
                    intent.putExtra("cate_id", curCategory.id);
                    startActivity(intent);
                }
                // Consumed even when no category exists, so no other handler sees it.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the connection opened in onCreate.
        mDB.close();
    }
}
