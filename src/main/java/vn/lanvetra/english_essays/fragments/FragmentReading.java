/*
 * Shows the current lesson's story as scrollable text, taking the lesson from
 * LessonDetailActivity's static lesson field each time the view is built.
 */
package vn.lanvetra.english_essays.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import vn.lanvetra.english_essays.LessonDetailActivity;
import vn.lanvetra.english_essays.R;
import vn.lanvetra.english_essays.dao.LessonVO;

public class FragmentReading extends Fragment{

	private LessonVO lesson;
	private TextView dialog;
	public FragmentReading(){
		super();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// LessonDetailActivity.lesson must already be set when this runs, since its story is read
		// straight away with no null check.
		lesson = LessonDetailActivity.lesson;

        View rootView = inflater.inflate(R.layout.fragment_lesson_reading, container, false);

        TextView txt_dialog = (TextView) rootView.findViewById(R.id.txt_dialog);

        txt_dialog.setText(lesson.story);

        // Lets the TextView scroll long stories by itself, without an enclosing ScrollView.
        txt_dialog.setMovementMethod(new ScrollingMovementMethod());

        return rootView;
	}
	

}
