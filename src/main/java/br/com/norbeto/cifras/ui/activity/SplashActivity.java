/*
 * Shows the splash layout, then hands control to MainActivity from a background thread after a
 * short delay.
 */
package br.com.norbeto.cifras.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import br.com.norbeto.cifras.R;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_screen);

        final Bundle extras = getIntent().getExtras();

        // Thread que exibe a splash por 900ms e depois abre a main activity do app,
        // repassando os extras recebidos (ex.: de uma notificação).
        new Thread() {
            @Override
            public void run() {
                try {

                    sleep(900);
                    // The splash finishes before MainActivity starts, so Back from the main screen
                    // does not return here.
                    finish();
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    if (extras != null) {
                        intent.putExtras(extras);
                        // The "notification" flag is added only when extras came in, so a plain
                        // launcher start carries none.
                        intent.putExtra("notification", true);
                    }
                    startActivity(intent);
                } catch (InterruptedException e) {
                    // If the sleep is interrupted, the splash closes without opening MainActivity.
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

}
