/*
 * Integer codes for the lesson status column; UN_START is 0, the LessonVO default.
 */
package vn.lanvetra.english_essays.dao;

public class LessonStatus {

    public static int UN_START = 0;
    public static int READ = 1;
    public static int FAVORITE = 2;
}
