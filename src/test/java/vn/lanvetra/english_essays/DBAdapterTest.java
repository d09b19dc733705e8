/*
 * Robolectric tests that open a DBAdapter per test instance and close it after each test. They
 * check which categories are listed and in what order, and how a unit's completion share is
 * computed from stored lesson statuses.
 */
package vn.lanvetra.english_essays;

import static org.junit.Assert.assertEquals;
import static vn.lanvetra.english_essays.StoredLessons.store;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vn.lanvetra.english_essays.dao.CategoryVO;
import vn.lanvetra.english_essays.dao.DBAdapter;
import vn.lanvetra.english_essays.dao.LessonStatus;
import vn.lanvetra.english_essays.dao.UnitVO;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

    private final DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();

    @After
    public void close() {
        db.close();
    }

    @Test
    public void categoriesAreTheShownOnesInOrderAndAnIdIsStoredOnce() {
        db.insertCategory(new CategoryVO("Travel", 2, 1, 2));
        db.insertCategory(new CategoryVO("Hidden", 3, 0, 0));
        db.insertCategory(new CategoryVO("Daily Life", 1, 1, 1));
        // A category whose id is already stored is rejected with -1 and leaves the count
        // unchanged.
        assertEquals(-1, db.insertCategory(new CategoryVO("Again", 1, 1, 3)));
        // Only the two shown categories count; Hidden is left out.
        assertEquals(2, db.getNumOfCategories());
        assertEquals("Daily Life", db.getCategories().get(0).title);
        assertEquals("Travel", db.getCategories().get(1).title);
    }

    @Test
    public void completionCountsReadAndFavoriteLessonsOfTheUnitOverTheTotal() throws Exception {
        // getUnits(1) below finds this unit, whose id 11 matches the lessons stored next.
        db.insertUnit(new UnitVO("At Home", 1, 11, 1));
        store(db, 1, 11, LessonStatus.READ, false);
        store(db, 2, 11, LessonStatus.FAVORITE, false);
        store(db, 3, 11, LessonStatus.UN_START, false);
        store(db, 4, 11, LessonStatus.UN_START, false);
        store(db, 5, 12, LessonStatus.READ, false);
        // Unit 11 has lessons 1 to 4. READ and FAVORITE count and UN_START does not, and lesson 5
        // belongs to unit 12, so 2 of the total 4 gives 0.5.
        db.updateCompleteLesson(11, 4);
        assertEquals(0.5f, db.getUnits(1).get(0).per_comp, 0.001f);
    }
}
