/*
 * Shows an error screen with its message from the launching Intent's "error_message" extra.
 * Tapping the error image closes it with RESULT_FIRST_USER, which a caller can tell apart from a
 * back press (RESULT_CANCELED).
 */
package jp.ixveza.app.docomoshop;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * エラーActivityクラス
 */
public class ErrorActivity extends Activity{
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.error);

		// エラーメッセージテキストビュー取得
		TextView textView;
		textView = (TextView)findViewById(R.id.error_message);

		Intent intent = getIntent();
		String errorMessage = intent.getStringExtra("error_message");
		// With no extra, the layout's own text stays.
		if(errorMessage != null){
			textView.setText(errorMessage);
		}

		// エラーボタンイメージビュー取得
		ImageView imageView;
		imageView = (ImageView)findViewById(R.id.error_btn);

		// エラーボタンをクリック可能に設定
		imageView.setClickable(true);

		// エラーボタンクリック時処理
		imageView.setOnClickListener((View v) -> {
	            // エラー終了処理
	            setResult(RESULT_FIRST_USER);

	            finish();
		});
	}

	/**
	 * 構成変更時処理
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Runs only for changes the manifest says this activity handles, and adds nothing beyond
		// the superclass.
		super.onConfigurationChanged(newConfig);
	}
}
