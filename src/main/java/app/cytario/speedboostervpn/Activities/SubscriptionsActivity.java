/*
 * Returns one plan code to the activity that started this screen for a result; each button
 * finishes the screen at once with RESULT_OK and the code in its extra.
 */
package app.cytario.speedboostervpn.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.cytario.speedboostervpn.R;

/**
 * The three plans. The chosen one goes back to PremiumActivity as PLAN (p1m, p6m or p1y).
 */
public class SubscriptionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriptions);

        setPlan(R.id.btn_plan_p1m, "p1m");
        setPlan(R.id.btn_plan_p6m, "p6m");
        setPlan(R.id.btn_plan_p1y, "p1y");
    }

    /**
     * The plan string is final so the anonymous click listener can capture it.
     */
    private void setPlan(int id, final String plan) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving by the back button instead gives the caller RESULT_CANCELED with no
                // data.
                setResult(RESULT_OK, new Intent().putExtra("PLAN", plan));
                finish();
            }
        });
    }
}
