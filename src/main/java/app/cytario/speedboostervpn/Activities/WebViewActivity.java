/*
 * Shows one web page: the caller's TITLE extra becomes the screen title and the URL extra is
 * loaded into the layout's WebView when the screen is created.
 */
package app.cytario.speedboostervpn.Activities;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import app.cytario.speedboostervpn.R;

public class WebViewActivity extends AppCompatActivity {
    WebView web_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        setTitle(getIntent().getStringExtra("TITLE"));

        web_view = findViewById(R.id.web_view);
        web_view.loadUrl(getIntent().getStringExtra("URL"));
    }
}
