package vn.lanvetra.english_essays.dao;

public class LessonVO {
    public String title;
    /**
     * New lessons start at 0, the UN_START code, and the five-argument constructor keeps it, so
     * inserted lessons count as not started.
     */
    public int status = 0;
    public int id;
    public int ordering;
    public int unit_id;
    public String audio;
    public String story;

    public LessonVO() {
    }

    public LessonVO(int id, int unit_id, String title, String story, int ordering) {
        this.id = id;
        this.unit_id = unit_id;
        this.title = title;
        this.story = story;
        this.ordering = ordering;
    }
}
