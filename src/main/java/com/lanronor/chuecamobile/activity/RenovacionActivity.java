package com.lanronor.chuecamobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanronor.chuecamobile.R;

/**
 * Shown by LoginActivity when the 7-day trial is over. "Renovar" returns result 33, on which
 * LoginActivity starts the subscription; back returns a cancelled result.
 */
public class RenovacionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_renovacion);
        ((TextView) findViewById(R.id.frag_renovacion_text)).setText("Tu periodo de prueba de 7 días ha terminado. Renueva tu suscripción para seguir chateando.");
        Button renovar = findViewById(R.id.frag_renovacion_button);
        renovar.setText("Renovar");
        renovar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(33);
                finish();
            }
        });
    }
}
