/*
 * Holds one category row: its id, its title, its ordering, and a status that
 * DBAdapter.getCategories returns only when it equals 1.
 */
package vn.lanvetra.english_essays.dao;

public class CategoryVO {
    public String title;
    public int status;
    public int id;
    public int ordering;

    public CategoryVO() {
    }

    public CategoryVO(String title, int id, int status, int ordering) {
        this.title = title;
        this.id = id;
        this.status = status;
        this.ordering = ordering;
    }
}
