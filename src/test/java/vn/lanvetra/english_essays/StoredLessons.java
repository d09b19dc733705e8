/*
 * Test helpers that write a lesson row straight into the app's database and can put its audio
 * where downloaded files are looked for, by copying stubs/audio.wav there.
 */
package vn.lanvetra.english_essays;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import vn.lanvetra.english_essays.dao.DBAdapter;
import vn.lanvetra.english_essays.dao.LessonVO;
import vn.lanvetra.english_essays.other.Constant;
import vn.lanvetra.english_essays.other.DownloaderManager;

/** Lessons stored as an earlier visit would have left them, their audio downloaded or not. */
class StoredLessons {

    static LessonVO store(DBAdapter db, int id, int unit_id, int status, boolean downloaded) throws IOException {
        LessonVO lesson = new LessonVO(id, unit_id, "Lesson " + id, "Story " + id, id);
        lesson.status = status;
        // Port 1 has no listener, so only the copied file can supply this audio.
        lesson.audio = "http://127.0.0.1:1/englishread/audio/" + id + ".mp3";
        db.insertLesson(lesson);
        if (downloaded) {
            download(lesson);
        }
        return lesson;
    }

    static void download(LessonVO lesson) throws IOException {
        // Files.copy makes no missing folders, so the folder is made first. REPLACE_EXISTING lets
        // the same lesson be downloaded twice.
        new File(Constant.PATH_DIRECTORY).mkdirs();
        Files.copy(Paths.get("stubs/audio.wav"), Paths.get(DownloaderManager.getPath(lesson.audio)),
                StandardCopyOption.REPLACE_EXISTING);
    }
}
