/*
 * Decodes the file named by the extra with BitmapUtil and shows it; with no path, the image view
 * stays as the layout defines it.
 */
package com.brirovik.doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.brirovik.util.BitmapUtil;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 显示一张图片（imageFilePath 指定的文件），点一下关闭。
 */
public class ShowImageActivity extends BaseActivity {
	@ViewInject(id = R.id.image, click = "click")
	private ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_show_image);
		String path = getIntent().getStringExtra("imageFilePath");
		if (path != null) {
			imageView.setImageBitmap(BitmapUtil.getBitmap(path));
		}
	}

	public void click(View v) {
		finish();
	}
}
