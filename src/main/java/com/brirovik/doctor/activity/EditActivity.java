/*
 * Edits one text value and returns it to the caller as the "content" extra with RESULT_OK. Intent
 * extras choose the layout ("number" wins over "isWide", else the default), set the title and
 * prefill the field from "content". Confirm trims the input and returns a result only when it
 * differs from the original; otherwise it just finishes.
 */
package com.brirovik.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class EditActivity extends BaseActivity implements View.OnClickListener{

	private TextView mtitleTV;
	private ImageView mBackIV;
	private EditText mEditText;
	private Button mConfirmBtn;
	private String content;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isNumber = getIntent().getBooleanExtra("number", false);
		boolean isWide = getIntent().getBooleanExtra("isWide", false);
		if(isNumber)
		{
			setContentView(R.layout.activity_edit_number);
		}else if(isWide)
		{
			setContentView(R.layout.activity_edit_wide);
		}else{
			setContentView(R.layout.activity_edit);
		}
		
		mtitleTV = (TextView) findViewById(R.id.title_tv);
		mEditText = (EditText) findViewById(R.id.register_et_validate_code);
		mConfirmBtn = (Button) findViewById(R.id.register_btn_code_submit);
		mBackIV = (ImageView) findViewById(R.id.toback);
		mtitleTV.setText(getIntent().getStringExtra("title"));
		content = getIntent().getStringExtra("content");
		if (content!=null) {
			mEditText.setText(content);
			// Places the cursor after the prefilled text.
			mEditText.setSelection(content.length());
		}
		mConfirmBtn.setOnClickListener(this);
		mBackIV.setOnClickListener(this);
	}

	@Override
	public void onClick(View arg0) {
		switch(arg0.getId()){
		case R.id.toback:
			finish();
			break;
		case R.id.register_btn_code_submit:
			String newContent = mEditText.getText().toString().trim();
			Intent intent = new Intent();
			// Trimmed input is compared, so "abc " against original "abc" counts as unchanged and
			// no result is set; with no original content every input, even empty, is returned.
			if (newContent.equals(content)) {
				finish();
			} else {
				intent.putExtra("content", newContent);
				EditActivity.this.setResult(RESULT_OK, intent);
				EditActivity.this.finish();
			}
			
			break;
		}
	}
}
