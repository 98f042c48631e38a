/*
 * Builds one "country - city" label per stored Server row and shows them in a plain ListView. The
 * rows are read once, when the screen is created, so later changes to the table are not shown
 * until it is created again.
 */
package app.cytario.speedboostervpn;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.cytario.speedboostervpn.Model.Server;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

/**
 * The main screen: the servers that the splash stored. Connecting needs a VPN tunnel device.
 */
public class MainActivity extends AppCompatActivity {
    ListView lv_servers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        lv_servers = findViewById(R.id.lv_servers);
        List<String> servers = new ArrayList<>();
        for (Server server : LitePal.findAll(Server.class)) {
            // For example, country United States and city New York give "United States - New
            // York".
            servers.add(server.getCountry() + " - " + server.getCity());
        }
        lv_servers.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, servers));
    }
}
