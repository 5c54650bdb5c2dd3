/*
 * Shows a small untitled window, shifted upward, that displays the text passed in the "pop_body"
 * intent extra and closes when the close text is tapped.
 */
package com.belranix.movement;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.belranix.shxb.R;

public class messageActivity extends Activity {
	TextView txtViewClose;
	TextView txtContent;
	String content;
	@Override  
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.move);
		
	    Window mwindow =getWindow();
		WindowManager.LayoutParams lp=mwindow.getAttributes();
		// A negative y offsets the window upward by 150 pixels from where its gravity would place
		// it.
		lp.y=-150;
		mwindow.setAttributes(lp);
   
	}
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onResume() {		
		txtViewClose = (TextView)findViewById(R.id.txtClose);
		txtContent = (TextView)findViewById(R.id.txtContent);		
		// This is read on every resume, so the text follows the activity's current intent; a
		// missing extra gives null, which setText shows as empty.
		content = this.getIntent().getStringExtra("pop_body");
		txtContent.setText(content);
		txtViewClose.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				messageActivity.this.finish();
			}
		});
		super.onResume();
	}

}
