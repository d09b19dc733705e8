package vn.lanvetra.english_essays.dao;

public class LessonVO {
    public String title;
    /**
     * New lessons start UN_START, and the five-argument constructor keeps it, so
     * inserted lessons count as not started.
     */
    public int status = LessonStatus.UN_START;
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
