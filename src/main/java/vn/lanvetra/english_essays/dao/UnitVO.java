/*
 * Holds one unit row. Both constructors leave per_comp, its completion fraction, at 0 until
 * DBAdapter reads or updates it.
 */
package vn.lanvetra.english_essays.dao;

public class UnitVO {
    public String title;
    public int id;
    public int ordering;
    public int cate_id;
    public float per_comp;

    public UnitVO() {
    }

    public UnitVO(String title, int cate_id, int id, int ordering) {
        this.title = title;
        this.cate_id = cate_id;
        this.id = id;
        this.ordering = ordering;
    }
}
