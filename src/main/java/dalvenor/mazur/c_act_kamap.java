/*
 * Main map screen: it shows a tiled raster map around a centre position, follows the GPS fix, and
 * draws the recorded track, an edited route and waypoints over the map, with support for dragging,
 * double-tap and pinch zoom. The centre is kept in pozycja_m_x and pozycja_m_y as fractions of the
 * map image width. Each full redraw of WidokMapa converts that centre to pixels for the current
 * zoom level, fills an off-screen bitmap with tiles and writes the centre back to c_Opcje in
 * degrees. Sterowanie is a second view that draws the scale, the crosshair and the recording
 * marker, and it passes its touches on to WidokMapa. Timed work runs through Handler runnables:
 * GPS polling every 2 s, a 300 ms poll while saved data is restored, a six-step zoom animation and
 * a delayed activation check, each removed again in onPause, onSaveInstanceState or on exit. The
 * selected map, the calibration, the track, the route and the waypoints live in the static c_Opcje
 * and in the static mapa field.
 */
package dalvenor.mazur;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import dalvenor.kamap.c_Opcje;
import dalvenor.kamap.c_mapa_data;
import dalvenor.kamap.gps.GpsOnline;
import dalvenor.kamap.gps.c_gpsOpcje;
import dalvenor.kamap.menu.c_act_menuGlowne;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap.pobieranie_map.c_act_pobierz_start;
import dalvenor.kamap.sciezka.c_act_punkty_nowy;
import dalvenor.kamap.sciezka.c_act_punkty_zapisz;
import dalvenor.kamap.sciezka.c_act_sciezka_zapisz;
import dalvenor.kamap.sciezka.c_act_trasy_zapisz;
import dalvenor.kamap.sciezka.c_punkty;
import dalvenor.kamap.sciezka.c_sciezka;
import dalvenor.mazur.rejestracja.c_rejestracjaMap;
import dalvenor.mazur.rejestracja.c_szyfruj;

public class c_act_kamap extends Activity {


    /**
     * Reference to this activity, used where inner listeners need the activity itself, for example
     * as the context of AlertDialog.Builder.
     */
    c_act_kamap act_kamap;
    Sterowanie sterowanie;
    WidokMapa widok;

    int start = 0;
    /**
     * Map position at the view centre, as a fraction of the current level's image width; y counts
     * upward from the image bottom and is also divided by the width, so both values stay the same
     * at every zoom level.
     */
    double pozycja_m_x = 0;
    double pozycja_m_y = 0;
    double pozycja_max_y = 0;
    /**
     * One-element arrays that receive the out values of licz_polozenie_na_rysunku before they are
     * copied into pozycja_m_x and pozycja_m_y.
     */
    double[] pozycja_m_x_a = new double[1];
    double[] pozycja_m_y_a = new double[1];
    /**
     * Heading of the GPS arrow in degrees: the GPS heading plus the map's calibrated rotation,
     * read by punktNaOkregu as clockwise with 0 pointing up.
     */
    double kat = 0;

    /**
     * Index into mapa.powiekszenia; 0 is the most detailed level, and pomniejsz raises it up to
     * mapa.l_przyblizen - 1.
     */
    int nr_zoom = 0;
    /**
     * Fraction of the bitmap shown across the view. At 1, tiles are drawn unscaled; at 0.5 or
     * 0.25, a half or a quarter of the bitmap is stretched to fill the view. The same factor
     * scales drag distances and the screen-to-map conversion.
     */
    double mnoznik = 1;

    /**
     * Label of the current zoom step: one of 2, 5, 10, 40, 70, 100, 120 or 140. powieksz and
     * pomniejsz move between these labels and map any other value back to 100.
     */
    int powiekszenie = 100;

    float pix;

    SharedPreferences preferences;
    c_Opcje opcje;
    c_szyfruj szyfruj;

    public ProgressDialog progressDialog;

    public static c_mapa_data mapa;
    Button button_mapa_napis;
    Button button_olowek;
    Button button_gumka;
    Button button_koniec;
    Button button_gps;
    Button button_zapis_sladu;
    Button button_menu;
    Button button_pokaz_slider;

    LinearLayout linearLayout_button_pokaz_slider;
    LinearLayout linearLayout_slide;
    LinearLayout linearLayout_button_olowek;
    LinearLayout linearLayout_button_gumka;
    LinearLayout linearLayout_button_komiec;

    /**
     * Tile edge in pixels, taken from the loaded map; both view bitmaps are sized from it, so
     * zaladuj_mape must set it before the views receive their size.
     */
    int kwadrat;

    /**
     * True while a followed GPS fix is shown; it hides the crosshair and enables the arrow, and
     * gpsRunnable clears it when the fix is lost.
     */
    boolean gpsUstalonePolozenie = false;


    /**
     * One Handler per kind of work, so each removeCallbacks call cancels only its own runnable.
     */
    private Handler mHandler = new Handler();
    private Handler mHandler_aktywacja = new Handler();
    private Handler mHandler_przesun_powieksz = new Handler();
    private Handler mHandler_roboczy = new Handler();
    private Handler mHandler_odtwarzanie = new Handler();

    /**
     * Delay before the activation check opens the registration screen; it is raised to 30 s after
     * that screen returns.
     */
    public long czas_aktywacji = 6000;
    /**
     * Set in onPause, on save and on exit; aktywacjaRunnable can still run after that, but it then
     * opens nothing.
     */
    boolean stopAktywacjaRunnable = false;

    /**
     * GPS following. A drag, a double tap or a shown point sets this to false, and odczytGPS turns
     * it back on once okresPrzesuwajMapeGPS has passed since momentPrzesuwajMapeGPS.
     */
    boolean przesuwajMapeGPS = true;
    public long momentPrzesuwajMapeGPS = 0;
    public long okresPrzesuwajMapeGPS = 4 * 1000;

    /**
     * Time of the last automatic map choice; odczytGPS searches again only after 30 s have passed.
     */
    long czas_wyszukania_najlepszej_mapy = 0;


    TextView text_predkosc_wartosc;
    TextView text_wysokosc_wartosc;

    TextView text_wysokosc_plozenie_szer;
    TextView text_wysokosc_plozenie_dl;

    TextView text_idzdo;
    TextView text_idzdo_wartosc;

    LinearLayout linearLayout_predkosc;
    LinearLayout linearLayout_wysokosc;
    LinearLayout linearLayout_polozenie;
    LinearLayout linearLayout_idzdo;

    /**
     * Route editing shows the pencil, eraser and end buttons; drawing, which the pencil switches
     * on, also makes each tap on the map add a route point.
     */
    boolean wlaczona_edycja_trasy = false;
    boolean wlaczone_rysowanie_trasy = false;

    /**
     * Step counter of the zoom animation in przesun_powieksz: 0 starts a new animation and 6 ends
     * it.
     */
    int skok_przesunpowieksz = 0;


    /**
     * Failed loads since the last success. zaladuj_mape retries with the base map only when this
     * is 1, so a failing base map cannot recurse without end.
     */
    int blad_otwarcia_mapy = 0;

    int kk = 0;

    Dialog dialog_mapa;


    /**
     * Builds the screen: restores zoom and editing state, adds the map view and the overlay, wires
     * the buttons and loads the selected map. The map is loaded in onCreate, before the views are
     * measured, because measuring is when their bitmaps are sized from kwadrat.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Set by the exit confirmation in zapytaj_finish, so a screen created again after exit is
        // finished at once.
        if (c_Opcje.zamknij) {
            finish();
        }

        act_kamap = this;
        blad_otwarcia_mapy = 0;


        preferences = getPreferences(MODE_PRIVATE);

        opcje = new c_Opcje(getApplicationContext());

        // When saved data must be restored, the restore screen is started and this screen waits.
        // State 2 marks the restore as running, the progress dialog covers the map, orientation is
        // locked so rotation does not recreate the activity, and odtwarzanieRunnable polls every
        // 300 ms until state 3.
        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
            c_Opcje.trwa_odtwarzanie = 2;
            startActivity(new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class));
            progressDialog = ProgressDialog.show(this, "", getString(R.string.sciezka_wczytuje));
            stopOrientation();
            mHandler_odtwarzanie.postDelayed(odtwarzanieRunnable, 300);
        }

        szyfruj = new c_szyfruj(getApplicationContext());

        // Only zoom and editing mode come from the bundle; the centre is recomputed from the
        // degrees in c_Opcje when the map loads.
        if (savedInstanceState != null) {
            nr_zoom = savedInstanceState.getInt("nr_zoom", 0);
            powiekszenie = savedInstanceState.getInt("powiekszenie", 100);
            mnoznik = savedInstanceState.getDouble("mnoznik", 1);
            wlaczona_edycja_trasy = savedInstanceState.getBoolean("wlaczona_edycja_trasy", false);
        }

        // Sterowanie and WidokMapa each go into their own frame; the overlay receives the touches
        // and hands them to the map view.
        sterowanie = new Sterowanie(getApplicationContext());
        FrameLayout fsterowanie = (FrameLayout) findViewById(R.id.Sterowanie);
        fsterowanie.addView(sterowanie);

        widok = new WidokMapa(getApplicationContext());
        FrameLayout fwidok = (FrameLayout) findViewById(R.id.WidokMapa);
        fwidok.addView(widok);


        // The status callback is left empty; gpsRunnable reads the GPS state by polling instead.
        c_gpsOpcje.gps.setOnStatusChangedListener(new GpsOnline.OnStatusChangedListener() {
            @Override
            public void onStatusChanged(byte[] status) {
            }
        });

        //********* Przyciski *********
        button_mapa_napis = (Button) findViewById(R.id.button_mapa_napis);


        button_olowek = (Button) findViewById(R.id.button_olowek);
        button_gumka = (Button) findViewById(R.id.button_gumka);
        button_koniec = (Button) findViewById(R.id.button_komiec);

        button_gps = (Button) findViewById(R.id.button_gps);
        button_menu = (Button) findViewById(R.id.button_menu);
        button_pokaz_slider = (Button) findViewById(R.id.button_pokaz_slider);


        linearLayout_button_pokaz_slider = (LinearLayout) findViewById(R.id.linearLayout_button_pokaz_slider);
        linearLayout_slide = (LinearLayout) findViewById(R.id.linearLayout_slide);
        linearLayout_button_olowek = (LinearLayout) findViewById(R.id.linearLayout_button_olowek);
        linearLayout_button_gumka = (LinearLayout) findViewById(R.id.linearLayout_button_gumka);
        linearLayout_button_komiec = (LinearLayout) findViewById(R.id.linearLayout_button_komiec);


        // The editing buttons start hidden; wlacz_edycje_trasy shows them.
        button_olowek.setVisibility(View.GONE);
        button_gumka.setVisibility(View.GONE);
        button_koniec.setVisibility(View.GONE);
        linearLayout_button_olowek.setVisibility(View.GONE);
        linearLayout_button_gumka.setVisibility(View.GONE);
        linearLayout_button_komiec.setVisibility(View.GONE);


        linearLayout_predkosc = (LinearLayout) findViewById(R.id.linearLayout_predkosc);
        linearLayout_wysokosc = (LinearLayout) findViewById(R.id.linearLayout_wysokosc);
        linearLayout_polozenie = (LinearLayout) findViewById(R.id.linearLayout_polozenie);
        linearLayout_idzdo = (LinearLayout) findViewById(R.id.linearLayout_idzdo);

        text_predkosc_wartosc = (TextView) findViewById(R.id.text_predkosc_wartosc);
        text_wysokosc_wartosc = (TextView) findViewById(R.id.text_wysokosc_wartosc);

        text_wysokosc_plozenie_szer = (TextView) findViewById(R.id.text_wysokosc_plozenie_szer);
        text_wysokosc_plozenie_dl = (TextView) findViewById(R.id.text_wysokosc_plozenie_dl);

        text_idzdo = (TextView) findViewById(R.id.text_idzdo);
        text_idzdo_wartosc = (TextView) findViewById(R.id.text_idzdo_wartosc);


        // Starting the clock here keeps odczytGPS from switching maps during the first 30 s.
        czas_wyszukania_najlepszej_mapy = System.currentTimeMillis();


        Button button_minus = (Button) findViewById(R.id.button_minus);
        button_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pomniejsz();
            }

        });


        Button button_plus = (Button) findViewById(R.id.button_plus);
        button_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                powieksz();
            }
        });
        button_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent2 = new Intent(getApplicationContext(), c_act_menuGlowne.class);
                startActivityForResult(intent2, 1111);
            }
        });


        // The label starts as stopped; sprawdz_GPS in onResume then sets it from the real GPS
        // state.
        button_gps.setText("GPS START");
        button_gps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // After the toggle, polling starts only when GPS ended up on; when GPS is turned
                // off, gpsRunnable stops reposting itself.
                stop_start_GPS();
                if (c_Opcje.gpsOpcje.gpsWlacz) {
                    mHandler.postDelayed(gpsRunnable, 2000);
                }
                ;

            }
        });


        wlaczone_rysowanie_trasy = false;
        button_olowek.setSelected(false);

        // The pencil toggles drawing on and off; while drawing is on, taps on the map add route
        // points through dodaj_punk_trasy.
        button_olowek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (wlaczone_rysowanie_trasy) {
                    wlaczone_rysowanie_trasy = false;
                    button_olowek.setSelected(false);
                    linearLayout_button_olowek.setSelected(false);

                } else {
                    wlaczone_rysowanie_trasy = true;
                    button_olowek.setSelected(true);
                    linearLayout_button_olowek.setSelected(true);

                }


            }
        });

        button_gumka.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                usun_punk_trasy();

            }
        });
        button_koniec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                wylacz_edycje_trasy();

            }
        });


        // The slide panel starts closed, with its button shown so the panel can be opened.
        linearLayout_slide.setVisibility(View.GONE);
        linearLayout_button_pokaz_slider.setVisibility(View.VISIBLE);


        button_pokaz_slider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opening the panel hides its own show button; a second press hides only the
                // panel.
                if (linearLayout_slide.getVisibility() == View.GONE) {
                    linearLayout_slide.setVisibility(View.VISIBLE);
                    linearLayout_button_pokaz_slider.setVisibility(View.GONE);
                } else {
                    linearLayout_slide.setVisibility(View.GONE);
                }

                // po 5 s chowa panel, chyba ze trwa edycja trasy
                Handler handler_slider = new Handler();
                handler_slider.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // While editing, the panel and its show button stay hidden, as
                        // wlacz_edycje_trasy left them.
                        if (wlaczona_edycja_trasy) {
                        } else {

                            linearLayout_slide.setVisibility(View.GONE);
                            linearLayout_button_pokaz_slider.setVisibility(View.VISIBLE);

                        }
                    }
                }, 5000);

            }
        });

        //********* Zapis sladu ************
        button_zapis_sladu = (Button) findViewById(R.id.button_zapis_sladu);
        button_zapis_sladu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The flag is read right after this call, so its new value picks the branch:
                // recording has just started, or it has just stopped.
                c_Opcje.gpsOpcje.rejestruj_sciezke();
                if (c_Opcje.gpsOpcje.rejestruj_sciezke) {
                    button_zapis_sladu.setBackgroundResource(R.drawable.button_zapis_sladu_d);

                    // With GPS off, sprawdz_wlaczony_gps_zapis_sciezki shows the enable-GPS dialog
                    // instead of the started toast.
                    if (sprawdz_wlaczony_gps_zapis_sciezki()) {
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.sciezka_rozpoczeto_rejestrowanie, Toast.LENGTH_SHORT).show();
                    }
                    ;
                } else {

                    button_zapis_sladu.setBackgroundResource(R.drawable.button_zapis_sladu);

                    // Stopping offers to save only a non-empty track. The same checks run again
                    // inside the confirm handler, because the dialog can stay open in the
                    // meantime.
                    if (c_Opcje.gpsOpcje.sciezka != null) {
                        if (c_Opcje.gpsOpcje.sciezka.sciezka.size() > 0) {


                            AlertDialog.Builder builder = new AlertDialog.Builder(act_kamap);
                            builder.setMessage(R.string.sciezka_czy_zapisac)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.zapisz, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            if (c_Opcje.gpsOpcje.sciezka != null) {
                                                if (c_Opcje.gpsOpcje.sciezka.sciezka.size() > 0) {
                                                    Intent intent1 = new Intent(getApplicationContext(), c_act_sciezka_zapisz.class);
                                                    startActivityForResult(intent1, 1111);
                                                } else {
                                                    Toast.makeText(getApplicationContext(), R.string.sciezka_brak_sciezki, 2000).show();
                                                }
                                            } else {
                                                Toast.makeText(getApplicationContext(), R.string.sciezka_brak_sciezki, 2000).show();
                                            }
                                        }
                                    });
                            builder.setNegativeButton(R.string.text_anuluj, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();

                        }
                    }


                }

                // Redraws the map with the current track.
                widok.invalidate();
            }
        });

        // The recording state is kept in c_Opcje across screens, so the button background is set
        // to match it when the screen is created.
        if (c_Opcje.gpsOpcje.rejestruj_sciezke) {
            button_zapis_sladu.setBackgroundResource(R.drawable.button_zapis_sladu_d);
        } else {
            button_zapis_sladu.setBackgroundResource(R.drawable.button_zapis_sladu);
        }

        Button button_nowy_pukt = (Button) findViewById(R.id.button_nowy_pukt);
        button_nowy_pukt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent1 = new Intent(getApplicationContext(), c_act_punkty_nowy.class);
                startActivityForResult(intent1, 1111);

            }
        });

        Button button_edycja_trasy = (Button) findViewById(R.id.button_edycja_trasy);
        button_edycja_trasy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                wlacz_edycje_trasy();

            }
        });

        // Loads the map only when c_Opcje marks a change and a selected map; this also sets
        // kwadrat for the views.
        zaladuj_mape();

        // Restores editing mode from the bundle, which also sets the pencil back to off.
        if (wlaczona_edycja_trasy) {
            wlacz_edycje_trasy();
        }


        // After 1.5 s, offers a map download when c_Opcje.Mapy holds exactly one map.
        Handler handler_mapy = new Handler();
        handler_mapy.postDelayed(new Runnable() {
            @Override
            public void run() {
                zapytaj_pobierz_mape();
            }
        }, 1500);

    }


    /**
     * Refreshes the info panels, clears the activation stop flag and, unless already activated,
     * arms the activation check after czas_aktywacji. Calling removeCallbacks before postDelayed
     * keeps only one check pending.
     */
    @Override
    protected void onStart() {
        super.onStart();

        wyswietl_panele();

        stopAktywacjaRunnable = false;

        sprawdz_wlaczony_gps_zapis_sciezki();

        if (szyfruj.KR_szyfr.aktywacja()) {

        } else {
            mHandler_aktywacja.removeCallbacks(aktywacjaRunnable);
            mHandler_aktywacja.postDelayed(aktywacjaRunnable, czas_aktywacji);
        }

    }


    @Override
    protected void onResume() {
        super.onResume();

        // Resumes GPS temporarily; this pairs with stopGPSTymczasowo in onPause.
        c_Opcje.gpsOpcje.startGPSTymczasowo();

        // onPause removes the playback poll, so it is posted again while a restore is pending.
        if (c_Opcje.trwa_odtwarzanie == 1 || (progressDialog != null && progressDialog.isShowing())) {
            mHandler_odtwarzanie.postDelayed(odtwarzanieRunnable, 300);
        }

        // Syncs the GPS button label, and starts polling every 2 s if GPS is on.
        sprawdz_GPS();
        if (c_Opcje.gpsOpcje.gpsWlacz) {
            mHandler.postDelayed(gpsRunnable, 2000);
        }


    }


    /**
     * Stops GPS polling, the zoom animation and the restore poll. The activation runnable is not
     * removed here; stopAktywacjaRunnable makes it do nothing if it fires.
     */
    @Override
    protected void onPause() {
        super.onPause();

        mHandler.removeCallbacks(gpsRunnable);
        mHandler_przesun_powieksz.removeCallbacks(przesun_powiekszRunnable);
        mHandler_odtwarzanie.removeCallbacks(odtwarzanieRunnable);
        stopAktywacjaRunnable = true;

        c_Opcje.gpsOpcje.stopGPSTymczasowo();

    }


    /**
     * Converts the centre to degrees and stores it in c_Opcje, so the next zaladuj_mape recentres
     * on the same place. The first out value goes to mapaSzerokosc and the second to mapaDlugosc.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        double x[] = new double[1];
        double y[] = new double[1];

        c_Opcje.dane_kalibracji.licz_polozenie_w_stopniach(pozycja_m_x, pozycja_m_y, x, y);

        c_Opcje.mapaDlugosc = y[0];
        c_Opcje.mapaSzerokosc = x[0];

        // Options are not saved while a restore is running (state 2).
        if (c_Opcje.trwa_odtwarzanie != 2) {
            c_Opcje.zapiszOpcje(false);
        }

        // All timed work is cancelled here, including the low-memory notice.
        mHandler.removeCallbacks(gpsRunnable);
        mHandler_aktywacja.removeCallbacks(aktywacjaRunnable);
        mHandler_przesun_powieksz.removeCallbacks(przesun_powiekszRunnable);
        mHandler_roboczy.removeCallbacks(grafikaRunnable);
        stopAktywacjaRunnable = true;

        // If the track, route or waypoint list is null, the put that reads it throws; the catch
        // keeps the keys already written and still lets super run.
        if (savedInstanceState != null) {
            try {
                savedInstanceState.putInt("nr_zoom", nr_zoom);
                savedInstanceState.putInt("powiekszenie", powiekszenie);
                savedInstanceState.putDouble("mnoznik", mnoznik);
                savedInstanceState.putBoolean("wlaczona_edycja_trasy", wlaczona_edycja_trasy);

                savedInstanceState.putInt("liczba_punktow", c_Opcje.gpsOpcje.punkty.punkty.size());
                savedInstanceState.putInt("liczba_sciezki", c_Opcje.gpsOpcje.sciezka.sciezka.size());
                savedInstanceState.putInt("liczba_trasy", c_Opcje.gpsOpcje.trasa.sciezka.size());

                savedInstanceState.putBoolean("wlaczony_gps", c_Opcje.gpsOpcje.gpsWlacz);

            } catch (Throwable ignore) {
            }
        }

        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Back and Menu are handled here; every other key goes to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // During route editing, Back only ends editing; otherwise it asks before exiting.
            // Either way super is skipped, so the key release does not close the activity.
            if (wlaczona_edycja_trasy) {
                wylacz_edycje_trasy();
                return false;
            } else {
                zapytaj_finish();
                return true;
            }


        }

        // Menu opens the main menu for result 1111 unless a route is being edited, and in both
        // cases it then falls through to super.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (!wlaczona_edycja_trasy) {
                Intent intent2 = new Intent(getApplicationContext(), c_act_menuGlowne.class);
                startActivityForResult(intent2, 1111);
            }
        }


        return super.onKeyDown(keyCode, event);

    }

    /**
     * Handles the registration screen (133442) and the menu and save screens (1111); the latter
     * return an action name in the funkcja extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // See which child activity is calling us back.
        if (requestCode == 133442) {
            // Later checks wait 30 s instead of the first 6 s.
            czas_aktywacji = 30000;

            if ( ! szyfruj.KR_szyfr.aktywacja()  ){

                // While not activated, each return from registration counts one opening of the
                // selected map. When the count reaches mapa_otwierana_blokowana_max_liczba, the
                // time in seconds and the file name are recorded and the base map is loaded
                // instead. With a maximum of 3, the third return switches maps.
                c_Opcje.wybranaMapa.liczba_otwarc = c_Opcje.wybranaMapa.liczba_otwarc + 1;
                if (c_Opcje.wybranaMapa.liczba_otwarc >= c_Opcje.mapa_otwierana_blokowana_max_liczba)
                {
                    c_Opcje.rejestracja_czas_ostatniego_zamkniecia = System.currentTimeMillis() / 1000;
                    c_Opcje.rejestracja_nazwa_zamknietej_mapy = c_Opcje.wybranaMapa.plik_mapy;
                    c_Opcje.wybranaMapa = c_Opcje.bazowaMapa;
                    c_Opcje.zmianaMapy = true;
                    c_Opcje.jestWybranaMapa = true;
                    zaladuj_mape();
                };

            }

        }
        // Without data nothing happens; each recognised name runs one action, and an unknown name
        // is ignored.
        if (requestCode == 1111 && data != null) {

            String funkcja = data.getStringExtra("funkcja");

            if (funkcja != null) {

                // Route editing also turns track drawing on, so the edited route is visible.
                if (funkcja.compareTo("edycja_trasy") == 0) {
                    c_Opcje.rysuj_sciezke = true;
                    wlacz_edycje_trasy();
                }

                // zaladuj_mape itself checks c_Opcje.zmianaMapy and c_Opcje.jestWybranaMapa before
                // loading.
                if (funkcja.compareTo("zaladuj_mape") == 0) {
                    zaladuj_mape();
                }

                // Recentres on the coordinates currently held in c_Opcje.mapaSzerokosc and
                // mapaDlugosc, and pauses GPS following as a drag does.
                if (funkcja.compareTo("pokaz_punkt") == 0) {
                    c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(pozycja_m_x_a, pozycja_m_y_a, c_Opcje.mapaSzerokosc, c_Opcje.mapaDlugosc);
                    pozycja_m_x = pozycja_m_x_a[0];
                    pozycja_m_y = pozycja_m_y_a[0];
                    momentPrzesuwajMapeGPS = System.currentTimeMillis();
                    przesuwajMapeGPS = false;
                    widok.invalidate();
                }

                // Asks, after a delay, whether to save the waypoints.
                if (funkcja.compareTo("nowy_punkt") == 0) {
                    zapisz_nowy_punkt();
                }

                if (funkcja.compareTo("zakoncz_program") == 0) {
                    zapytaj_finish();
                }

            }

        }

    }


    /**
     * Returns true and shows a dialog only when a track is being recorded with GPS off; the
     * dialog's confirm button starts GPS and its polling. Otherwise it returns false, and the
     * record button then shows the started toast.
     */
    public boolean sprawdz_wlaczony_gps_zapis_sciezki() {


        boolean wynik = false;
        if ((!c_Opcje.gpsOpcje.gpsWlacz) && c_Opcje.gpsOpcje.rejestruj_sciezke) {
            wynik = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(act_kamap);
            builder.setMessage(R.string.sciezka_brak_gpsa)
                    .setCancelable(false)
                    .setPositiveButton(R.string.wlacz_gps, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            stop_start_GPS();
                            if (c_Opcje.gpsOpcje.gpsWlacz) {
                                mHandler.postDelayed(gpsRunnable, 2000);
                            }
                            ;

                        }
                    });
            builder.setNegativeButton(R.string.text_anuluj, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();

            alert.show();


        }
        ;

        return wynik;
    }
    ;


    /**
     * After 1 s, offers to save the waypoint list when it holds at least one point, opening
     * c_act_punkty_zapisz for result 1111. An empty or null list shows nothing.
     */
    public void zapisz_nowy_punkt() {


        Handler handler_zapis = new Handler();
        handler_zapis.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (c_Opcje.gpsOpcje.punkty != null) {
                    if (c_Opcje.gpsOpcje.punkty.punkty.size() > 0) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(act_kamap);
                        builder.setMessage(R.string.punkt_czy_zapisac)
                                .setCancelable(false)
                                .setPositiveButton(R.string.zapisz, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        Intent intent1 = new Intent(getApplicationContext(), c_act_punkty_zapisz.class);
                                        startActivityForResult(intent1, 1111);

                                    }
                                });
                        builder.setNegativeButton(R.string.text_anuluj, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                        AlertDialog alert = builder.create();

                        alert.show();

                    }
                    ;

                }
            }
        }, 1000);

    }

    ;

    /**
     * A restore started by another screen (state 1): the map screen waits for it like its own,
     * with the progress dialog and locked orientation, until the restore screen sets state 3.
     */
    public void sprawdz_przywroc_dane_po_upadku() {
        // A new dialog is shown only if none is already showing, so the dialog opened in onCreate
        // is reused. Setting state 2 before posting makes odtwarzanieRunnable keep polling rather
        // than call back here.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.sciezka_wczytuje));
        }
        stopOrientation();
        c_Opcje.trwa_odtwarzanie = 2;
        mHandler_odtwarzanie.postDelayed(odtwarzanieRunnable, 300);
    }

    ;


    /**
     * Locks the screen to its present orientation. In portrait, rotation 0 or 270 keeps normal
     * portrait and 90 or 180 picks reverse portrait; in landscape, 0 or 90 keeps landscape and 180
     * or 270 picks reverse landscape.
     */
    private void stopOrientation() {

        final int orientation = getResources().getConfiguration().orientation;
        final int rotation = getWindowManager().getDefaultDisplay().getOrientation();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                // rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            }
        } else {
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_0) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                // rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        }
    }

    /**
     * Hands orientation back to the sensor once the restore has finished.
     */
    private void startOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Toggles GPS. Stopping clears the fix flag so the crosshair returns. Starting first checks
     * the system provider and offers its settings if it is off, but GPS is enabled in c_Opcje
     * either way. Both views are then redrawn, the map with a full redraw.
     */
    public void stop_start_GPS() {



        if (c_Opcje.gpsOpcje.gpsWlacz) {
            c_Opcje.gpsOpcje.wylaczGPS();
            button_gps.setText("GPS START");
            gpsUstalonePolozenie = false;
        } else {
            gpsCheckStart();

            c_Opcje.gpsOpcje.wlaczGPS();
            button_gps.setText("GPS STOP");
        }


        widok.funkcja = 0;
        sterowanie.invalidate();
        widok.invalidate();

    }
    ;

    /**
     * Only updates the button label and redraws; the GPS state itself is not changed.
     */
    public void sprawdz_GPS() {

        if (c_Opcje.gpsOpcje.gpsWlacz) {
            button_gps.setText("GPS STOP");
        } else {
            button_gps.setText("GPS START");
        }

        sterowanie.invalidate();
        widok.invalidate();


    }
    ;


    /**
     * Moves the map to the GPS position while following is on and no route is being edited. The
     * position is also copied into c_Opcje as the map centre, the arrow heading is updated and the
     * fix flag is set. Exceptions are swallowed, and the next poll tries again.
     */
    public void odczytGPS() {


        if (c_Opcje.gpsOpcje.gpsWlacz) {

            try {

                // Following resumes 4 s after the last manual move: a drag at t = 10 s keeps the
                // map still until the first poll after t = 14 s.
                if (!przesuwajMapeGPS && (System.currentTimeMillis() - momentPrzesuwajMapeGPS) > okresPrzesuwajMapeGPS) {
                    przesuwajMapeGPS = true;

                }
                ;

                if (c_Opcje.gpsOpcje.location != null) {


                    if (przesuwajMapeGPS && !wlaczona_edycja_trasy) {
                        double s = c_Opcje.gpsOpcje.sz_gpsOpcje;
                        double d = c_Opcje.gpsOpcje.dl_gpsOpcje;

                        c_Opcje.mapaDlugosc = d;
                        c_Opcje.mapaSzerokosc = s;

                        c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(pozycja_m_x_a, pozycja_m_y_a, s, d);
                        pozycja_m_x = pozycja_m_x_a[0];
                        pozycja_m_y = pozycja_m_y_a[0];

                        kat = c_Opcje.gpsOpcje.kat_predkosc.z_kat + c_Opcje.dane_kalibracji.kat_odchylenie_mapy;
                        gpsUstalonePolozenie = true;

                        // The automatic map choice runs at most every 30 s; a new map is loaded
                        // only when wyszukajMapeNajdokladniejsza returns true.
                        if (c_Opcje.wyberaj_najdokladniejsze_mapy) {
                            if ((System.currentTimeMillis() - czas_wyszukania_najlepszej_mapy) > 30 * 1000) {
                                czas_wyszukania_najlepszej_mapy = System.currentTimeMillis();
                                if (opcje.wyszukajMapeNajdokladniejsza(d, s)) {
                                    zaladuj_mape();
                                }
                                ;
                            }
                            ;

                        }
                        ;

                        wypelnij_panele();

                        widok.funkcja = 0;

                        widok.invalidate();

                    }
                    ;

                }

            } catch (Throwable e) {

            }

        }
        ;

    }


    /**
     * Loads the map in c_Opcje.wybranaMapa when c_Opcje.zmianaMapy and c_Opcje.jestWybranaMapa are
     * both set, then recentres on the stored degrees so the same place stays in the middle.
     */
    public void zaladuj_mape() {


        if (c_Opcje.zmianaMapy && c_Opcje.jestWybranaMapa) {
            try {

                c_Opcje.zaladuj_dane_kalibracji();

                mapa = new c_mapa_data();
                mapa.plik_mapy = c_Opcje.wybranaMapa.sciezka + c_Opcje.wybranaMapa.plik_mapy;

                mapa.wczytaj_mape();
                kwadrat = mapa.kwadrat;
                // The new map may have fewer levels than the current zoom.
                nr_zoom = Math.min(nr_zoom, mapa.l_przyblizen - 1);

                // The centre is converted from the degrees in c_Opcje with the calibration loaded
                // at the start of this method.
                c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(pozycja_m_x_a, pozycja_m_y_a, c_Opcje.mapaSzerokosc, c_Opcje.mapaDlugosc);
                pozycja_m_x = pozycja_m_x_a[0];
                pozycja_m_y = pozycja_m_y_a[0];
                widok.invalidate();

                button_mapa_napis.setText(c_Opcje.wybranaMapa.nazwa);

                // Track, route and waypoints hold map-relative positions, so they are recomputed
                // only when the map file actually changed; reloading the same file skips this step
                // and the activation re-arm.
                if (!c_Opcje.wybranaMapa.plik_mapy.equals(c_Opcje.plik_mapy_tmp)) {
                    c_Opcje.plik_mapy_tmp = c_Opcje.wybranaMapa.plik_mapy;

                    if (c_Opcje.gpsOpcje.sciezka != null) {
                        c_Opcje.gpsOpcje.sciezka.przelicz_sciezke();
                    }
                    ;
                    if (c_Opcje.gpsOpcje.trasa != null) {
                        c_Opcje.gpsOpcje.trasa.przelicz_sciezke();
                    }
                    ;
                    if (c_Opcje.gpsOpcje.punkty != null) {
                        c_Opcje.gpsOpcje.punkty.przelicz_punkty();
                    }
                    ;

                    if (szyfruj.KR_szyfr.aktywacja()) {

                    } else {
                        mHandler_aktywacja.removeCallbacks(aktywacjaRunnable);
                        mHandler_aktywacja.postDelayed(aktywacjaRunnable, czas_aktywacji);
                    }


                }
                ;

                blad_otwarcia_mapy = 0;

            } catch (Throwable e) {
                // On any failure, the base map becomes the selection. After the first failure it
                // is loaded right away; if that load fails too, blad_otwarcia_mapy reaches 2 and
                // no further retry is made. A successful load sets the counter back to 0.
                Toast.makeText(getApplicationContext(), R.string.blad_otwarcia_mapy, Toast.LENGTH_LONG).show();

                c_Opcje.wybranaMapa = c_Opcje.bazowaMapa;
                blad_otwarcia_mapy++;
                if (blad_otwarcia_mapy == 1) {
                    c_Opcje.zaladujMape(0);
                    zaladuj_mape();
                }

                ;

            }


        }


    }

    //********* Runnable ***********************************

    public Runnable odtwarzanieRunnable = new Runnable() {
        // Restore state machine, polled on the main thread. State 1 means a restore started
        // elsewhere, which this screen joins. State 2 means the restore is running, so the check
        // repeats in 300 ms. State 3 means it is done, so orientation is unlocked, the dialog
        // closed and both views redrawn. Any other value stops the polling.
        public void run() {

            if (c_Opcje.trwa_odtwarzanie == 1) {
                sprawdz_przywroc_dane_po_upadku();
            } else if (c_Opcje.trwa_odtwarzanie == 2) {
                mHandler_odtwarzanie.postDelayed(odtwarzanieRunnable, 300);
            } else if (c_Opcje.trwa_odtwarzanie == 3) {

                startOrientation();

                progressDialog.dismiss();
                mHandler_odtwarzanie.removeCallbacks(odtwarzanieRunnable);

                widok.invalidate();
                sterowanie.invalidate();

            }
            ;

        }
    };


    public Runnable aktywacjaRunnable = new Runnable() {
        // Opens the registration screen for result 133442 only when not activated and the screen
        // is not paused or closing; onActivityResult then counts the opening.
        public void run() {

            if ( szyfruj.KR_szyfr.aktywacja()  ){
                
            }    else
            {

            if (!stopAktywacjaRunnable) {
                Intent intent2 = new Intent(
                        getApplicationContext(),
                        c_rejestracjaMap.class);
                startActivityForResult(intent2, 133442);
            }

            }

        }
    };


    private Runnable gpsRunnable = new Runnable() {

        // Runs every 2 s while GPS is on. With a fix, the position is read. Without one, the fix
        // flag is cleared once and the map redrawn, which hides the arrow and brings back the
        // crosshair. Turning GPS off ends the loop at the next run.
        public void run() {
            if (c_Opcje.gpsOpcje.gpsUstalonePolozenie()) {
                odczytGPS();
            } else {
                if (gpsUstalonePolozenie) {
                    gpsUstalonePolozenie = false;
                    widok.funkcja = 0;
                    widok.invalidate();
                }


            }

            if (c_Opcje.gpsOpcje.gpsWlacz) {
                mHandler.postDelayed(gpsRunnable, 2000);
            }
        }
    };

    public Runnable przesun_powiekszRunnable = new Runnable() {

        // Runs the next animation step; the arguments are ignored after the first step, which
        // already fixed the target.
        public void run() {
            przesun_powieksz(0, 0);
        }
    };

    public Runnable grafikaRunnable = new Runnable() {

        // Posted 1 s after the map bitmap could not be allocated.
        public void run() {
            Toast.makeText(getApplicationContext(), "W twoim urządzeniu jest za mało pamięci do wyświetlenia mapy", Toast.LENGTH_LONG).show();

        }
    };

    //******************************************************


    public double zwroc_polozenie_w_wartosciach_bezwzglednych_x(int poz_x) {

        // Inverse of zwroc_polozenie_w_pikselach_na_rysunku_x: divides a pixel column of the
        // current level by that level's image width. A width of 2000 and pixel 500 give 0.25.
        return ((double) poz_x / mapa.powiekszenia[nr_zoom].szer_obraz);
    }

    public double zwroc_polozenie_w_wartosciach_bezwzglednych_y(int poz_y) {
        // Flips y so it counts up from the image bottom, then divides by the width rather than the
        // height. With width 1000 and height 800, pixel row 500 gives (800 - 500) / 1000 = 0.3.
        return (((poz_y * -1.0) + mapa.powiekszenia[nr_zoom].wys_obraz) / mapa.powiekszenia[nr_zoom].szer_obraz);
    }


    public int zwroc_polozenie_w_pikselach_na_rysunku_x(double poz_m_x) {
        // Converts a relative x to a pixel column at the current zoom level, truncating toward
        // zero.
        return ((int) (mapa.powiekszenia[nr_zoom].szer_obraz * poz_m_x));
    }

    public int zwroc_polozenie_w_pikselach_na_rysunku_y(double poz_m_y) {
        // Converts a relative y back to a row from the top: height minus width times value. With
        // width 1000 and height 800, 0.3 gives row 500.
        return ((int) (((mapa.powiekszenia[nr_zoom].szer_obraz * poz_m_y) - mapa.powiekszenia[nr_zoom].wys_obraz) * -1));
    }


    /**
     * Zooms in one step. From 2 up to 70, each step moves to the next more detailed level (nr_zoom
     * down, never below 0) with mnoznik 1. 100 goes to 120 with mnoznik 0.5, magnifying the bitmap
     * instead of changing level; 140 sets mnoznik to 0.25 and stays at 140. Label 70 at level 2
     * gives 100 at level 1.
     */
    public void powieksz() {


        if (powiekszenie == 2) {
            if (nr_zoom > 0) {
                nr_zoom = nr_zoom - 1;
            }
            ;
            powiekszenie = 5;
            mnoznik = 1;
        } else if (powiekszenie == 5) {
            if (nr_zoom > 0) {
                nr_zoom = nr_zoom - 1;
            }
            ;
            powiekszenie = 10;
            mnoznik = 1;

        } else if (powiekszenie == 10) {
            if (nr_zoom > 0) {
                nr_zoom = nr_zoom - 1;
            }
            ;
            powiekszenie = 40;
            mnoznik = 1;
        } else if (powiekszenie == 40) {
            if (nr_zoom > 0) {
                nr_zoom = nr_zoom - 1;
            }
            ;
            powiekszenie = 70;
            mnoznik = 1;

        } else if (powiekszenie == 70) {
            if (nr_zoom > 0) {
                nr_zoom = nr_zoom - 1;
            }
            ;
            powiekszenie = 100;
            mnoznik = 1;
        } else if (powiekszenie == 100) {
            powiekszenie = 120;
            mnoznik = 0.5;

        } else if (powiekszenie == 120) {

            // Screens with density 1 or less stop at 120, a magnification of 2; denser screens go
            // on to 140, still at 0.5.
            double dip = act_kamap.getResources().getDisplayMetrics().density;
            if (dip > 1) {
                powiekszenie = 140;
                mnoznik = 0.5;
            } else {
                powiekszenie = 120;
                mnoznik = 0.5;
            }
        } else if (powiekszenie == 140) {
            powiekszenie = 140;
            mnoznik = 0.25;

        } else {
            // Unknown labels fall back to 100 at mnoznik 1 without changing the level.
            powiekszenie = 100;
            mnoznik = 1;

        }


        ;
        // A full map redraw with the new level and magnification.
        widok.funkcja = 0;
        widok.invalidate();
    }
    ;

    /**
     * Zooms out one step, the reverse of powieksz. 140 and 120 first undo the magnification (0.5,
     * then 1), then each step from 100 down to 5 moves one level coarser, capped at
     * mapa.l_przyblizen - 1; at 2 nothing changes. On a three-level map, 100 at level 0 gives 70
     * at level 1 and then 40 at level 2; later steps keep level 2.
     */
    public void pomniejsz() {


        if (powiekszenie == 140) {
            powiekszenie = 120;
            mnoznik = 0.5;
        } else if (powiekszenie == 120) {
            powiekszenie = 100;
            mnoznik = 1.0;

        } else if (powiekszenie == 100) {
            if (nr_zoom < mapa.l_przyblizen - 1) {
                nr_zoom = nr_zoom + 1;
            }
            ;
            powiekszenie = 70;
            mnoznik = 1.0;

        } else if (powiekszenie == 70) {
            if (nr_zoom < mapa.l_przyblizen - 1) {
                nr_zoom = nr_zoom + 1;
            }
            ;
            powiekszenie = 40;
            mnoznik = 1.0;

        } else if (powiekszenie == 40) {
            if (nr_zoom < mapa.l_przyblizen - 1) {
                nr_zoom = nr_zoom + 1;
            }
            ;
            powiekszenie = 10;
            mnoznik = 1.0;

        } else if (powiekszenie == 10) {
            if (nr_zoom < mapa.l_przyblizen - 1) {
                nr_zoom = nr_zoom + 1;
                ;
            }
            powiekszenie = 5;
            mnoznik = 1.0;

        } else if (powiekszenie == 5) {
            if (nr_zoom < mapa.l_przyblizen - 1) {
                nr_zoom = nr_zoom + 1;
            }
            ;
            powiekszenie = 2;
            mnoznik = 1.0;

        } else if (powiekszenie != 2) {
            powiekszenie = 100;
            mnoznik = 1;
        }
        ;
        widok.funkcja = 0;
        widok.invalidate();

    }
    ;

    /**
     * Opens the main menu without waiting for a result, unlike the menu button, so no funkcja
     * action comes back.
     */
    public void zaladujMmenu() {

        Intent intent2 = new Intent(getApplicationContext(), c_act_menuGlowne.class);
        startActivity(intent2);

    }

    /**
     * Enters route editing. The editing buttons appear; the slide panel, GPS button, menu button
     * and map label are hidden; and the pencil starts off, so taps only pan the map until it is
     * pressed. While editing, odczytGPS does not move the map, the arrow is not drawn and
     * double-tap zoom is disabled.
     */
    public void wlacz_edycje_trasy() {

        button_olowek.setVisibility(View.VISIBLE);
        button_gumka.setVisibility(View.VISIBLE);
        button_koniec.setVisibility(View.VISIBLE);

        linearLayout_button_olowek.setVisibility(View.VISIBLE);
        linearLayout_button_gumka.setVisibility(View.VISIBLE);
        linearLayout_button_komiec.setVisibility(View.VISIBLE);
        linearLayout_slide.setVisibility(View.GONE);
        linearLayout_button_pokaz_slider.setVisibility(View.GONE);

        button_gps.setVisibility(View.GONE);
        button_menu.setVisibility(View.GONE);
        button_mapa_napis.setVisibility(View.GONE);



        wlaczona_edycja_trasy = true;

        wlaczone_rysowanie_trasy = false;
        button_olowek.setSelected(wlaczone_rysowanie_trasy);
        linearLayout_button_olowek.setSelected(wlaczone_rysowanie_trasy);


    }

    /**
     * Leaves route editing and restores the normal buttons. The route goes through
     * ZapisTempZPamieci; then, if it has points, the user is asked whether to save it in
     * c_act_trasy_zapisz for result 1111.
     */
    public void wylacz_edycje_trasy() {


        button_olowek.setVisibility(View.GONE);
        button_gumka.setVisibility(View.GONE);
        button_koniec.setVisibility(View.GONE);

        linearLayout_button_olowek.setVisibility(View.GONE);
        linearLayout_button_gumka.setVisibility(View.GONE);
        linearLayout_button_komiec.setVisibility(View.GONE);

        linearLayout_slide.setVisibility(View.GONE);
        linearLayout_button_pokaz_slider.setVisibility(View.VISIBLE);

        button_gps.setVisibility(View.VISIBLE);
        button_menu.setVisibility(View.VISIBLE);
        button_mapa_napis.setVisibility(View.VISIBLE);


        c_Opcje.gpsOpcje.trasa.ZapisTempZPamieci();
        wlaczona_edycja_trasy = false;
        wlaczone_rysowanie_trasy = false;


        if (c_Opcje.gpsOpcje.trasa != null) {
            if (c_Opcje.gpsOpcje.trasa.sciezka.size() > 0) {


                AlertDialog.Builder builder = new AlertDialog.Builder(act_kamap);
                builder.setMessage(R.string.trasa_czy_zapisac)
                        .setCancelable(false)
                        .setPositiveButton(R.string.zapisz, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (c_Opcje.gpsOpcje.trasa != null) {
                                    if (c_Opcje.gpsOpcje.trasa.sciezka.size() > 0) {
                                        Intent intent1 = new Intent(getApplicationContext(), c_act_trasy_zapisz.class);
                                        startActivityForResult(intent1, 1111);

                                    }
                                    ;
                                }
                                ;


                            }

                        });
                builder.setNegativeButton(R.string.text_anuluj, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();

                alert.show();
            }
            ;
        }
        ;


    }

    /**
     * Adds the tapped screen point to the route, converted first to a relative map position and
     * then to degrees; longitude is passed to Dodaj before latitude. Nothing is added unless the
     * route exists, editing is on and the pencil is selected. Exceptions are swallowed.
     */
    public void dodaj_punk_trasy(int x, int y) {

        try {
            if (c_Opcje.gpsOpcje.trasa != null && wlaczona_edycja_trasy && wlaczone_rysowanie_trasy) {
                double x_m, y_m;
                double sz[] = new double[1];
                double dl[] = new double[1];

                if (c_Opcje.gpsOpcje.trasa.sciezka.size() != 0) {

                    x_m = widok.zwroc_polozenie_w_wartosciach_wzglednych_z_ekranu_x(x);
                    y_m = widok.zwroc_polozenie_w_wartosciach_wzglednych_z_ekranu_y(y);

                    c_Opcje.dane_kalibracji.licz_polozenie_w_stopniach(x_m, y_m, sz, dl);
                    c_Opcje.gpsOpcje.trasa.Dodaj(dl[0], sz[0], 0, x_m, y_m, System.currentTimeMillis());

                } else {

                    // pierwszy punkt trasy dodawany jest podwojnie, z przesunieciem o 3 piksele
                    x_m = widok.zwroc_polozenie_w_wartosciach_wzglednych_z_ekranu_x(x + 3);
                    y_m = widok.zwroc_polozenie_w_wartosciach_wzglednych_z_ekranu_y(y + 3);

                    c_Opcje.dane_kalibracji.licz_polozenie_w_stopniach(x_m, y_m, sz, dl);
                    c_Opcje.gpsOpcje.trasa.Dodaj(dl[0], sz[0], 0, x_m, y_m, System.currentTimeMillis());


                    // The doubling gives a one-tap route the two points that rysuj_sciezke needs
                    // before it draws any line.
                    x_m = widok.zwroc_polozenie_w_wartosciach_wzglednych_z_ekranu_x(x);
                    y_m = widok.zwroc_polozenie_w_wartosciach_wzglednych_z_ekranu_y(y);

                    c_Opcje.dane_kalibracji.licz_polozenie_w_stopniach(x_m, y_m, sz, dl);
                    c_Opcje.gpsOpcje.trasa.Dodaj(dl[0], sz[0], 0, x_m, y_m, System.currentTimeMillis());
                }

                ;
            }

            ;

        } catch (Throwable e) {

        }

    }


    /**
     * Calls Usun and redraws only when the route has points; an empty or null route is left alone.
     */
    public void usun_punk_trasy() {

        if (c_Opcje.gpsOpcje.trasa != null) {
            if (c_Opcje.gpsOpcje.trasa.sciezka.size() > 0) {
                c_Opcje.gpsOpcje.trasa.Usun();
                widok.invalidate();
            }
            ;
        }
        ;

    }

    /**
     * Applies the panel options. With info panels off, speed, altitude and position are hidden
     * whatever their own flags say; the distance panel has its own flag. The values are then
     * filled in.
     */
    public void wyswietl_panele() {

        // trzeba wyswietlic i wypelnic panele


        if (!c_Opcje.wyswietlaj_panele_informacyjne) {
            linearLayout_predkosc.setVisibility(View.GONE);
            linearLayout_wysokosc.setVisibility(View.GONE);
            linearLayout_polozenie.setVisibility(View.GONE);

        } else {
            if (!c_Opcje.wyswietlaj_panel_predkosc)
                linearLayout_predkosc.setVisibility(View.GONE);
            else {
                linearLayout_predkosc.setVisibility(View.VISIBLE);
            }

            if (!c_Opcje.wyswietlaj_panel_wysokosc)
                linearLayout_wysokosc.setVisibility(View.GONE);
            else {
                linearLayout_wysokosc.setVisibility(View.VISIBLE);
            }

            if (!c_Opcje.wyswietlaj_panel_polozenie)
                linearLayout_polozenie.setVisibility(View.GONE);
            else {
                linearLayout_polozenie.setVisibility(View.VISIBLE);
            }

        }
        ;

        if (!c_Opcje.wyswietlaj_idz_do)
        {
            linearLayout_idzdo.setVisibility(View.GONE);
        }else
        {
            linearLayout_idzdo.setVisibility(View.VISIBLE);

        }


        wypelnij_panele();

    }

    ;


    /**
     * Writes the speed, altitude and position texts and the distance to the chosen waypoint.
     * String.format uses the default locale, so the decimal separator follows the device language.
     */
    void wypelnij_panele() {


        if (c_Opcje.wyswietlaj_panele_informacyjne) {
            if (c_Opcje.wyswietlaj_panel_predkosc) {

                // Without a fix, or with GPS off, 0.0 is shown in place of an old value.
                if (c_Opcje.gpsOpcje.gpsUstalonePolozenie() && c_Opcje.gpsOpcje.gpsWlacz) {


                    text_predkosc_wartosc.setText(String.format("%.1f", c_Opcje.gpsOpcje.kat_predkosc.z_predkosc));


                } else {
                    text_predkosc_wartosc.setText(String.format("%.1f", 0.00));

                }

            }

            ;

            if (c_Opcje.wyswietlaj_panel_wysokosc) {

                if (c_Opcje.gpsOpcje.gpsUstalonePolozenie() && c_Opcje.gpsOpcje.gpsWlacz) {
                    text_wysokosc_wartosc.setText(String.format("%.0f", c_Opcje.gpsOpcje.wysokosc));
                } else {
                    text_wysokosc_wartosc.setText(String.format("%.0f", 0.0));
                }

            }

            ;

            // Position shows the map centre held in c_Opcje, which follows GPS only while
            // following is on.
            if (c_Opcje.wyswietlaj_panel_polozenie) {
                text_wysokosc_plozenie_szer.setText(c_Opcje.zwroc_polozenie_string(c_Opcje.mapaSzerokosc));

                text_wysokosc_plozenie_dl.setText(c_Opcje.zwroc_polozenie_string(c_Opcje.mapaDlugosc));
            }
            ;


        }
        ;


        if (c_Opcje.wyswietlaj_idz_do) {
            if (c_Opcje.gpsOpcje.punkty != null) {
                // The distance is computed only when numer_punktu_idz_do is a valid index into the
                // waypoint list.
                if ( c_Opcje.gpsOpcje.punkty.punkty.size() > c_Opcje.numer_punktu_idz_do )
                {
                    try {

                        c_punkty.waypoint punkt = c_Opcje.gpsOpcje.punkty.punkty.get(c_Opcje.numer_punktu_idz_do);
                        double odleglosc = c_Opcje.dane_kalibracji.licz_odleglosc_metry( punkt.szerokosc, punkt.dlugosc, c_Opcje.mapaSzerokosc, c_Opcje.mapaDlugosc );

                        // Above 9999 m the value switches to km with one decimal: 12345 m shows
                        // 12.3 with the km label, while 9999 m shows 9999 with the m label.
                        if (odleglosc > 9999)
                        {
                            text_idzdo.setText(getString(R.string.kafelek_idzdo_km));
                            text_idzdo_wartosc.setText(String.format("%.1f", (odleglosc/1000.0) ));
                        } else
                        {
                            text_idzdo.setText(getString(R.string.kafelek_idzdo_m));
                            text_idzdo_wartosc.setText(String.format("%.0f", (odleglosc) ));
                        }

                    } catch (Throwable exception) {
                    }

                }

              };


        }
        ;


    }

    ;

    /**
     * Target of the zoom animation in relative map coordinates, fixed on its first step.
     */
    double cel_przesuniecia_x;
    double cel_przesuniecia_y;

    /**
     * Animates a move to a target, then zooms in. Step 0 takes the target from px and py; each
     * step moves 1/(6 - step) of the remaining distance, so all six steps are equal and the last
     * lands exactly on the target. From 0 to 0.6, the centre goes 0.1, 0.2, up to 0.6. Steps
     * repeat every 100 ms; the seventh call fills the panels and calls powieksz. Callers must
     * reset skok_przesunpowieksz to 0 first.
     */
    public void przesun_powieksz(double px, double py) {


        int max_skok = 6;
        double sz[] = new double[1];
        double dl[] = new double[1];

        if (skok_przesunpowieksz == 0) {
            cel_przesuniecia_x = px;
            cel_przesuniecia_y = py;
        }
        ;
        if (skok_przesunpowieksz < max_skok) {
            double skx = (pozycja_m_x - cel_przesuniecia_x) / (max_skok - skok_przesunpowieksz);
            double sky = (pozycja_m_y - cel_przesuniecia_y) / (max_skok - skok_przesunpowieksz);
            pozycja_m_x = pozycja_m_x - skx;
            pozycja_m_y = pozycja_m_y - sky;


            // c_Opcje already holds the target in degrees during the move.
            c_Opcje.dane_kalibracji.licz_polozenie_w_stopniach(cel_przesuniecia_x, cel_przesuniecia_y, sz, dl);
            c_Opcje.mapaDlugosc = dl[0];
            c_Opcje.mapaSzerokosc = sz[0];

            skok_przesunpowieksz++;
            mHandler_przesun_powieksz.postDelayed(przesun_powiekszRunnable, 100);
            widok.funkcja = 0;
            widok.invalidate();

        } else {
            wypelnij_panele();
            powieksz();
        }
    }
    ;


    // GPS *********************************************

    public void gpsCheckStart() {
        // Shows the GPS-disabled dialog only when the system GPS provider is off.
        if (checkGpsStatus() == 0) {
            createGpsDisabledAlert();

        }
        ;
    }



    /**
     * Returns 1 when the system GPS provider is enabled, 0 otherwise.
     */
    public int checkGpsStatus() {

        LocationManager locationManager;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean GPSStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (GPSStatus) {

            return 1;
        } else {

            return 0;
        }
    }

    /**
     * Asks the user to enable GPS; confirm opens the system location settings, and cancel closes
     * the dialog.
     */
    private void createGpsDisabledAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.gps_jest_wylaczony)
                .setCancelable(false)
                .setPositiveButton(R.string.wlacz_gps, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showGpsOptions();
                    }
                });
        builder.setNegativeButton(R.string.anuluj, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    private void showGpsOptions() {
        Intent gpsOptionsIntent = new Intent(
                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(gpsOptionsIntent);
    }

    /**
     * On exit, GPS and downloads are stopped, the track, route and waypoints are replaced with
     * fresh objects, and the callbacks are removed before the options are saved. c_Opcje.zamknij
     * makes any later onCreate finish straight away, until c_act_intro starts the app again.
     */
    private void zapytaj_finish() {
        // Nothing happens until the user confirms; cancel keeps the screen open.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.text_wyjscie_pytanie)
                .setCancelable(false)
                .setPositiveButton(R.string.text_wyjscie, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        c_Opcje.gpsOpcje.wylaczGPS();

                        c_Opcje.pobierz_Opcje.wylacz_pobieranie();

                        c_Opcje.gpsOpcje.sciezka = new c_sciezka("paths/", "sciezka1", getApplicationContext());
                        c_Opcje.gpsOpcje.trasa = new c_sciezka("road/", "droga1", getApplicationContext());


                        c_Opcje.gpsOpcje.punkty = new c_punkty("waypoints/", "punkty", getApplicationContext());
                        mHandler.removeCallbacks(gpsRunnable);
                        mHandler_aktywacja.removeCallbacks(aktywacjaRunnable);
                        mHandler_przesun_powieksz.removeCallbacks(przesun_powiekszRunnable);
                        stopAktywacjaRunnable = true;

                        c_Opcje.zapiszOpcje(true);

                        c_Opcje.zamknij = true;
                        finish();
                    }
                });
        builder.setNegativeButton(R.string.text_anuluj, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * When c_Opcje.Mapy holds exactly one map, shows a dialog that Back cannot dismiss, offering a
     * download. The download button opens c_act_pobierz_start; both buttons close the dialog.
     */
    private void zapytaj_pobierz_mape() {

        if (c_Opcje.Mapy.size() == 1) {

            String tekst = "Pobierz i zainstaluj w programie mapę\n\n\"Mazurskie Morze\"\n\n\n";

            dialog_mapa = new Dialog(this);
            dialog_mapa.setContentView(R.layout.main_dialog_mapa);
            dialog_mapa.setTitle("Zainstaluj mapę");
            dialog_mapa.setCancelable(false);


            TextView TextView_wiadomosc = (TextView) dialog_mapa.findViewById(R.id.TextView_wiadomosc);
            TextView_wiadomosc.setText(tekst);

            Button button_anuluj = (Button) dialog_mapa.findViewById(R.id.button_anuluj);
            button_anuluj.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    dialog_mapa.cancel();

                }

            });
            Button button_pobierz_mape = (Button) dialog_mapa.findViewById(R.id.button_pobierz_mape);
            button_pobierz_mape.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Intent intent1 = new Intent(getApplicationContext(), c_act_pobierz_start.class);
                    startActivity(intent1);
                    dialog_mapa.cancel();

                }
            });
            dialog_mapa.show();
        }
        ;

    }

    /**
     * Overlay view that draws the scale, the track-recording marker and, when no GPS fix is being
     * followed, a crosshair at the centre. It reads zoom and fix state from the activity, and it
     * hands every touch straight to widok.
     */
    public class Sterowanie extends View {

        Bitmap bmp;
        Canvas plotno;

        int witok_szer;
        int witok_wys;
        int sr_x;
        int sr_y;

        /**
         * False when the overlay bitmap could not be created; onDraw then draws nothing.
         */
        boolean dziala = true;


        Paint paint_red = new Paint(Paint.ANTI_ALIAS_FLAG);

        public Sterowanie(Context kontekst) {


            super(kontekst);
        }


        /**
         * Allocates a square bitmap three tiles wide on each side; if allocation fails, drawing is
         * turned off.
         */
        public void Start(int szer, int wys) {

            try {
                bmp = Bitmap.createBitmap(kwadrat * 3, kwadrat * 3, Bitmap.Config.ARGB_4444);
                plotno = new Canvas(bmp);

            } catch (Throwable o1) {
                dziala = false;

            }

        }


        /**
         * On every resize, stores the size and centre and allocates the bitmap again.
         */
        @Override
        protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {

            super.onSizeChanged(xNew, yNew, xOld, yOld);

            witok_szer = xNew;
            witok_wys = yNew;

            sr_x = witok_szer / 2;
            sr_y = witok_wys / 2;

            Start(xNew, yNew);

        }


        @Override
        protected void onDraw(Canvas plotno) {
            super.onDraw(plotno);

            try {
                if (dziala) {

                    rysujSkale(plotno);
                    this.rysujRejestracjeSciezki(plotno);

                    // The crosshair marks the centre whenever the arrow is not shown: either there
                    // is no fix yet or following is paused by a manual move.
                    if (!gpsUstalonePolozenie || !przesuwajMapeGPS) {
                        rysujCelownik(plotno);
                    }
                    ;


                }
                ;

            } catch (Throwable o1) {

            }


        }

        /**
         * Draws four red arms around the centre, each running from 1% to 5% of the shorter side,
         * leaving the middle open. A shorter side of 720 gives a 7 px gap and arms reaching 35 px.
         */
        public void rysujCelownik(Canvas plotno) {


            paint_red.setColor(Color.RED);
            paint_red.setStyle(Style.STROKE);

            // The bitmap is cleared and drawn fully transparent, so it adds nothing visible.
            bmp.eraseColor(Color.TRANSPARENT);

            plotno.drawBitmap(bmp, 0 - kwadrat, 0 - kwadrat, null);

            int szerokosc_skali;
            if (witok_wys > witok_szer) {
                szerokosc_skali = witok_szer;
            } else {
                szerokosc_skali = witok_wys;
            }
            ;

            szerokosc_skali = (int) (szerokosc_skali * 0.01);

            int wielkosc = szerokosc_skali * 5;
            plotno.drawLine(sr_x - wielkosc, sr_y, sr_x - szerokosc_skali, sr_y, paint_red);
            plotno.drawLine(sr_x + szerokosc_skali, sr_y, sr_x + wielkosc, sr_y, paint_red);
            plotno.drawLine(sr_x, sr_y - wielkosc, sr_x, sr_y - szerokosc_skali, paint_red);
            plotno.drawLine(sr_x, sr_y + szerokosc_skali, sr_x, sr_y + wielkosc, paint_red);


        }

        /**
         * Draws the scale when c_Opcje.rysuj_skale is set: a bar from the centre to the right, a
         * tenth of the shorter side from the top, two circles around the centre and a label.
         * skaluj receives the wanted length as a fraction of the map width plus the map's mid
         * latitude and longitude. It fills miejsce_skali, read back as a fraction of the width,
         * and skala, labelled as metres.
         */
        public void rysujSkale(Canvas plotno) {


            if (c_Opcje.rysuj_skale) {
                int szerokosc_skali;
                paint_red.setColor(Color.RED);
                paint_red.setStyle(Style.STROKE);
                paint_red.setAntiAlias(true);


                double miejsce_skali[] = new double[1];
                double skala[] = new double[1];


                if (witok_wys > witok_szer) {
                    szerokosc_skali = witok_szer;
                } else {
                    szerokosc_skali = witok_wys;
                }
                ;

                int krotszy_bok = szerokosc_skali;

                szerokosc_skali = (int) (szerokosc_skali * 0.4);
                // asp is the wanted length as a fraction of the image width; screen pixels times
                // mnoznik give bitmap pixels. A shorter side of 720 gives 288 px, and with mnoznik
                // 0.5 and width 2000, asp is 0.072.
                double asp = (szerokosc_skali * mnoznik) / mapa.powiekszenia[nr_zoom].szer_obraz;

                c_Opcje.dane_kalibracji.skaluj(asp, miejsce_skali, skala,
                        ((c_Opcje.wybranaMapa.szerokosc_maksymalna + c_Opcje.wybranaMapa.szerokosc_minimalna) / 2.0),
                        ((c_Opcje.wybranaMapa.dlugosc_maksymalna + c_Opcje.wybranaMapa.dlugosc_minimalna) / 2.0)
                );

                int dlugosc_skali = (int) ((miejsce_skali[0] * mapa.powiekszenia[nr_zoom].szer_obraz) / 2);


                // Converts back to screen pixels: the halving above and the doubling here cancel,
                // and dividing by mnoznik undoes the magnification. With miejsce 0.07, width 2000
                // and mnoznik 0.5, this gives 70 and then 280 px.
                int dl2 = (int) ((dlugosc_skali * 2) / mnoznik);

                plotno.drawCircle(sr_x, sr_y, dl2, paint_red);
                plotno.drawCircle(sr_x, sr_y, dl2 / 2, paint_red);


                Paint paint_black = new Paint();
                paint_black.setColor(Color.BLACK);
                paint_black.setStyle(Style.STROKE);
                paint_black.setStrokeWidth(2);

                int wys_y = krotszy_bok / 10;

                int sr_x_dl2 = sr_x + dl2;

                //skala poziomo
                int w_wys = (wys_y / 5);
                // Each part is drawn in white shifted by +1 and -1 px and then in black on top,
                // forming a white outline around the black bar.
                paint_red.setColor(Color.WHITE);


                int przes = 1;


                plotno.drawLine(sr_x + przes, wys_y + przes, sr_x + dl2 + przes, wys_y + przes, paint_red);
                plotno.drawLine(sr_x + przes, wys_y + przes, sr_x + przes, wys_y + w_wys + przes, paint_red);
                //srodek
                plotno.drawLine((sr_x + dl2 / 2) + przes, wys_y + przes, (sr_x + dl2 / 2) + przes, wys_y + w_wys + przes, paint_red);
                plotno.drawLine(sr_x_dl2 + przes, wys_y + przes, sr_x_dl2 + przes, wys_y - w_wys + przes, paint_red);
                przes = -1;
                plotno.drawLine(sr_x + przes, wys_y + przes, sr_x + dl2 + przes, wys_y + przes, paint_red);
                plotno.drawLine(sr_x + przes, wys_y + przes, sr_x + przes, wys_y + w_wys + przes, paint_red);
                plotno.drawLine((sr_x + dl2 / 2) + przes, wys_y + przes, (sr_x + dl2 / 2) + przes, wys_y + w_wys + przes, paint_red);
                plotno.drawLine(sr_x_dl2 + przes, wys_y + przes, sr_x_dl2 + przes, wys_y - w_wys + przes, paint_red);

                plotno.drawLine(sr_x, wys_y, sr_x + dl2, wys_y, paint_black);
                plotno.drawLine(sr_x, wys_y, sr_x, wys_y + w_wys, paint_black);
                //srodek
                plotno.drawLine(sr_x + dl2 / 2, wys_y, sr_x + dl2 / 2, wys_y + w_wys, paint_black);
                plotno.drawLine(sr_x_dl2, wys_y, sr_x_dl2, wys_y - w_wys, paint_black);


                String wartosc;
                // At 1000 m or more, the value is shown in whole km, truncated: 1500 gives 1 km,
                // while 999 gives 999 m.
                if (skala[0] >= 1000.0) {
                    wartosc = Integer.toString((int) (skala[0] / 1000.0)) + " km";
                } else {
                    wartosc = Integer.toString((int) skala[0]) + " m";
                }
                ;

                // Text height is three times the tick height, which is itself a fiftieth of the
                // shorter side.
                int w_font = w_wys * 3;

                paint_red.setTextSize(w_font);
                paint_black.setStrokeWidth(1.5f);

                int xa = sr_x + w_wys;
                int ya = wys_y - w_wys;

                przes = -1;
                plotno.drawText(wartosc, xa + przes, ya + przes, paint_red);
                przes = 1;
                plotno.drawText(wartosc, xa + przes, ya + przes, paint_red);

                Paint pen3 = new Paint(Paint.ANTI_ALIAS_FLAG);

                pen3.setColor(Color.BLACK);
                pen3.setStyle(Style.STROKE);
                pen3.setTextSize(w_font);
                pen3.setAntiAlias(true);

                plotno.drawText(wartosc, xa, ya, pen3);

            }
            ;

        }
        ;


        /**
         * While a track is being recorded, draws a half-transparent red dot near the top right
         * corner with a radius of 2.5% of the shorter side, adding a white centre while there is
         * no GPS fix. The distance from the right edge is 46 x (density + 0.5) px, for example 115
         * px at density 2.
         */
        public void rysujRejestracjeSciezki(Canvas plotno) {

            if (c_Opcje.gpsOpcje.rejestruj_sciezke) {
                Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
                pen.setColor(Color.RED);
                pen.setAntiAlias(true);
                pen.setAlpha(150);

                int szerokosc_p;

                if (witok_wys > witok_szer) {
                    szerokosc_p = witok_szer;
                } else {
                    szerokosc_p = witok_wys;
                }
                ;

                szerokosc_p = (int) (szerokosc_p * 0.025);

                final float scale = c_Opcje.context.getResources().getDisplayMetrics().density;
                float pix = 46 * (scale + 0.5f);

                int px = (int) (witok_szer - pix);
                int py = (int) (szerokosc_p * 1.5);

                plotno.drawCircle(px, py, szerokosc_p, pen);


                if (!gpsUstalonePolozenie) {

                    Paint penb = new Paint(Paint.ANTI_ALIAS_FLAG);
                    penb.setColor(Color.WHITE);
                    penb.setAntiAlias(true);
                    penb.setAlpha(220);

                    int szerokoscb = szerokosc_p / 2;
                    plotno.drawCircle(px, py, szerokoscb, penb);
                }
                ;

            }
            ;

        }


        /**
         * Passes every event to the map view and always returns true, so the overlay receives the
         * whole gesture.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {

            widok.onTouchEvent(event);

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
            }
            ;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
            }
            ;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
            }
            ;

            return true;
        }

        /**
         * Frees the overlay bitmap; errors are ignored.
         */
        public void czysc() {

            try {
                if (bmp != null) {
                    bmp.recycle();

                    ;
                }
                ;

            } catch (Throwable ignore) {
            }
        }

    }
    ;

    /**
     * widok z mapa
     */
    public class WidokMapa extends View {

        /**
         * Off-screen bitmap one tile larger than the view on each side. It is filled with tiles
         * around the centre and drawn at -kwadrat, so the view shows its middle.
         */
        Bitmap bmp;
        /**
         * Pixel buffer that the tiles are written into before being copied into bmp.
         */
        DrawableBitmapContainer dbc;
        Canvas plotno;


        int witok_szer;
        int witok_wys;
        /**
         * Map pixel at the view centre for the current level; recomputed on each full redraw and
         * moved by drags.
         */
        int poz_x = 0;
        int poz_y = 0;
        int poz_x_org = 0;
        int poz_y_org = 0;

        /**
         * Drag offset since the last full redraw; it is applied to the old bitmap while the finger
         * moves.
         */
        int przesun_x;
        int przesun_y;

        /**
         * tryb_zoom is 1 from the first two-finger move until the next release or press; zoom_w is
         * 1 once that pinch has already zoomed a step.
         */
        int tryb_zoom = 0;
        int zoom_w = 0;
        /**
         * Finger positions at the pinch baseline (zoom1) and at the latest move (zoom2); the
         * change in the distance between the fingers decides zoom in or out.
         */
        int zoom1_p1_x;
        int zoom1_p1_y;
        int zoom1_p2_x;
        int zoom1_p2_y;
        int zoom2_p1_x;
        int zoom2_p1_y;
        int zoom2_p2_x;
        int zoom2_p2_y;


        int palec_x;
        int palec_y;
        int palec_x_tmp;
        int palec_y_tmp;

        /**
         * Draw mode for onDraw: 0 and 1 rebuild the bitmap; 2 only shifts the old bitmap by
         * przesun_x and przesun_y; 3 rebuilds and stays 3.
         */
        int funkcja = 0;

        double czas_nacisniecie = 0;

        // zmienne przesuniecia wzgledem krawedzi pliku

        int przesuniecie_wz_krawedzi_x = 0;
        /**
         * The x and y fields hold the map pixel under the bitmap's top left corner; each
         * wypelnij_bitmape sets them, and polozenie_na_bitmapie_x and _y subtract them.
         */
        int przesuniecie_wz_krawedzi_y = 0;

        int przesuniecie_wz_krawedzi_ekran_x = 0;
        int przesuniecie_wz_krawedzi_ekran_y = 0;

        boolean dziala = true;


        /**
         * Time and position of the previous tap release, used for double-tap detection; lastdx and
         * lastdy hold where the current press went down.
         */
        long lastPressTime;
        long DOUBLE_PRESS_INTERVAL = 250;

        int lastx = 0;
        int lasty = 0;

        int lastdx = 0;
        int lastdy = 0;


        public WidokMapa(Context kontekst) {

            super(kontekst);

            poz_x = 200;
            poz_y = 200;


        }

        /**
         * Tworzenie bitmapy
         */
        public void Start(int szer, int wys) {

            witok_szer = szer;
            witok_wys = wys;

            try {

                // Leaves room for one extra tile on each side of the view: a 480 x 800 view with
                // 256 px tiles gives 992 x 1312. If allocation fails, drawing is switched off,
                // memory is freed and a notice is posted.
                bmp = Bitmap.createBitmap(kwadrat * 2 + szer, kwadrat * 2 + wys, Bitmap.Config.RGB_565);
                dbc = new DrawableBitmapContainer(bmp);
                plotno = new Canvas(bmp);


            } catch (Throwable e) {
                dziala = false;
                czysc();

                mHandler_roboczy.postDelayed(grafikaRunnable, 1000);
            }

        }


        /**
         * On resize, the centre pixel is recomputed for the current level before the bitmap is
         * allocated for the new size.
         */
        @Override
        protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {

            super.onSizeChanged(xNew, yNew, xOld, yOld);

            witok_szer = xNew;
            witok_wys = yNew;

            widok.poz_x = act_kamap.zwroc_polozenie_w_pikselach_na_rysunku_x(pozycja_m_x);
            widok.poz_y = act_kamap.zwroc_polozenie_w_pikselach_na_rysunku_y(pozycja_m_y);



            Start(xNew, yNew);

        }


        /**
         * Transfrmacja z pikseli okna widzenia na piksele bitmapy
         */
        public int polozenie_na_bitmapie(int mx, int my, int px[], int py[], Bitmap bitmapa) {


            px[0] = przesuniecie_wz_krawedzi_x + mx;
            py[0] = przesuniecie_wz_krawedzi_y + my;


            if (px[0] >= 0 && px[0] <= bitmapa.getWidth() && py[0] >= 0 && py[0] <= bitmapa.getHeight()) {
                return 1;
            } else {
                return 0;
            }


        }

        /**
         * Converts a map pixel to a bitmap pixel by subtracting the map pixel of the bitmap's
         * corner.
         */
        public int polozenie_na_bitmapie_x(int mx) {

            return (mx - przesuniecie_wz_krawedzi_x);

        }

        public int polozenie_na_bitmapie_y(int my) {

            return (my - przesuniecie_wz_krawedzi_y);

        }


        /**
         * Converts a screen x to a relative map x: the offset from the view centre is scaled by
         * mnoznik to bitmap pixels and added to the centre pixel. With view width 480, x 340 and
         * mnoznik 0.5, the offset of 100 becomes 50 map pixels right of the centre.
         */
        public double zwroc_polozenie_w_wartosciach_wzglednych_z_ekranu_x(int e_x) {


            int sr_x = witok_szer / 2;
            int przesuniecie = e_x - sr_x;

            int pozycja = act_kamap.zwroc_polozenie_w_pikselach_na_rysunku_x(pozycja_m_x) + (int) (przesuniecie * mnoznik);

            return (act_kamap.zwroc_polozenie_w_wartosciach_bezwzglednych_x(pozycja));


        }

        /**
         * The same for y; because pixel rows grow downward, a tap below the centre gives a smaller
         * relative y.
         */
        public double zwroc_polozenie_w_wartosciach_wzglednych_z_ekranu_y(int e_y) {


            int sr_y = witok_wys / 2;

            int przesuniecie = e_y - sr_y;

            int pozycja = act_kamap.zwroc_polozenie_w_pikselach_na_rysunku_y(pozycja_m_y) + (int) (przesuniecie * mnoznik);

            return (act_kamap.zwroc_polozenie_w_wartosciach_bezwzglednych_y(pozycja));


        }

        /**
         * Wypelnianie bitmapy w srodku ekranu
         */
        public void wypelnij_bitmape(int sr_x, int sr_y, int powiekszenie, Bitmap bitmapa) {

            int k;

            // The background is white, so tiles that cannot be read stay white.
            dbc.drowWhite();


            // Tile column and row that contain the centre pixel. Java division truncates toward
            // zero, so negative coordinates are rounded down by hand. With kwadrat 256, sr_x = -1
            // gives column -1 rather than 0 and an in-tile offset of 255; sr_x = -256 gives
            // column -1 and offset 0.
            int sr_kol;
            int sr_wier;
            if (sr_x < 0) {
                sr_kol = ((sr_x + 1) / kwadrat) - 1;
            } else {
                sr_kol = sr_x / kwadrat;
            }

            if (sr_y < 0) {
                sr_wier = ((sr_y + 1) / kwadrat) - 1;
            } else {
                sr_wier = sr_y / kwadrat;
            }

            // Offset of the centre inside its tile, from 0 to kwadrat - 1.
            int przesuniecie_w_kwadracie_x = Math.abs(sr_x - (kwadrat * sr_kol));
            int przesuniecie_w_kwadracie_y = Math.abs(sr_y - (kwadrat * sr_wier));

            // The centre tile must start at width/2 minus that offset, and taking this modulo
            // kwadrat gives where the first whole tile column starts. With width 992, kwadrat 256
            // and centre x 1000: column 3, offset 232, start 496 - 232 = 264, and 264 modulo 256
            // gives 8.
            int pommx = (dbc.width / 2) - przesuniecie_w_kwadracie_x;
            int przesuniecie_w_bitmapie_x = pommx - (pommx / kwadrat) * kwadrat;

            int pommy = (dbc.height / 2) - przesuniecie_w_kwadracie_y;
            int przesuniecie_w_bitmapie_y = pommy - (pommy / kwadrat) * kwadrat;

            // Whole tiles that fit after that start, and the columns and rows they cover.
            // Continuing the example: (992 - 8) / 256 = 3 columns, left column 3 - (488 / 256) =
            // 2, right column 4; column 3 then starts at 8 + 256 = 264, as required.
            int max_x_kwadrat_bitmapa = (dbc.width - przesuniecie_w_bitmapie_x) / kwadrat;
            int max_y_kwadrat_bitmapa = (dbc.height - przesuniecie_w_bitmapie_y) / kwadrat;

            int lewa_kolumna = sr_kol - (((dbc.width / 2) - przesuniecie_w_bitmapie_x) / kwadrat);
            int prawa_kolumna = lewa_kolumna + max_x_kwadrat_bitmapa - 1;

            int gora_wiersz = sr_wier - (((dbc.height / 2) - przesuniecie_w_bitmapie_y) / kwadrat);
            int dol_wiersz = gora_wiersz + max_y_kwadrat_bitmapa - 1;


            // Linear pixel index of the first tile's top left corner; each later tile adds kwadrat
            // per column and kwadrat rows per row.
            int przesuniecie_bitmapy = przesuniecie_w_bitmapie_x + przesuniecie_w_bitmapie_y * dbc.width;

            int licznikz = 0;
            int licznikx = 0;
            for (k = lewa_kolumna; k <= prawa_kolumna; k++) {

                for (int z = gora_wiersz; z <= dol_wiersz; z++) {


                    try {
                        // zwroc_kwadrat_tablica writes one tile into the buffer at this index with
                        // row stride dbc.width; a tile that throws IOException is skipped.
                        mapa.zwroc_kwadrat_tablica(k, z, powiekszenie, dbc.pixels, dbc.width, przesuniecie_bitmapy + licznikx * kwadrat + licznikz * kwadrat * dbc.width);
                    } catch (IOException exception) {
                    } finally {
                        ;
                    }
                    ;

                    licznikz++;

                }
                ;
                licznikx++;
                licznikz = 0;


            }
            ;
            // Copies the filled buffer into bmp.
            Bitmap bimap = dbc.getBimap();


            // Stores the map pixel of the bitmap's corner, which the overlays use to place the
            // track and waypoints.
            przesuniecie_wz_krawedzi_x = sr_x - bimap.getWidth() / 2;
            przesuniecie_wz_krawedzi_y = sr_y - bimap.getHeight() / 2;


        }


        /**
         * Picks the draw mode, then draws the heading arrow only while a fix is followed and no
         * route is being edited. Nothing is drawn when the bitmap could not be created, and errors
         * are swallowed.
         */
        @Override
        protected void onDraw(Canvas plotno) {
            super.onDraw(plotno);


            try {
                if (dziala) {


                    if (funkcja == 0) {
                        rysujMape(plotno);
                        funkcja = 0;
                    }
                    ;

                    if (funkcja == 1) {

                        rysujMape(plotno);
                        funkcja = 0;

                    }
                    ;

                    if (funkcja == 2) {
                        rysujPrzesunMape(plotno, przesun_x, przesun_y);
                        funkcja = 0;
                    }
                    ;

                    if (funkcja == 3) {
                        rysujMape(plotno);
                        funkcja = 3;
                    }
                    ;

                    if (gpsUstalonePolozenie && przesuwajMapeGPS && !wlaczona_edycja_trasy) {
                        rysuj_strzalke(kat, plotno);
                    }
                    ;

                }
                ;

            } catch (Throwable o1) {

            }


        }


        /**
         * Full redraw: writes the centre to c_Opcje in degrees, computes the centre pixel, refills
         * the bitmap with tiles, draws the track, route and waypoints into it, and puts it on the
         * screen.
         */
        public void rysujMape(Canvas plotno) {

            double sz[] = new double[1];
            double dl[] = new double[1];

            c_Opcje.dane_kalibracji.licz_polozenie_w_stopniach(pozycja_m_x, pozycja_m_y, sz, dl);


            c_Opcje.mapaDlugosc = dl[0];
            c_Opcje.mapaSzerokosc = sz[0];
            poz_x = zwroc_polozenie_w_pikselach_na_rysunku_x(pozycja_m_x);
            poz_y = zwroc_polozenie_w_pikselach_na_rysunku_y(pozycja_m_y);

            wypelnij_bitmape(poz_x, poz_y, nr_zoom, bmp);
            this.rysujDodatki(bmp);

            // Drawing is unscaled at any level above 0 or at mnoznik 1: the bitmap is placed at
            // -kwadrat, so its middle lands on the view middle. Otherwise a centred source
            // rectangle of view size times mnoznik is stretched over the view; for a 480 x 800
            // view at mnoznik 0.5, a 240 x 400 area is drawn twice as large.
            if (nr_zoom > 0 || mnoznik == 1.0) {
                plotno.drawBitmap(bmp, 0 - kwadrat, 0 - kwadrat, null);
            } else {

                int sx = (int) (witok_szer * mnoznik) / 2;
                int sy = (int) (witok_wys * mnoznik) / 2;

                int dystans_x = dbc.width / 2 - sx;
                int dystans_y = dbc.height / 2 - sy;

                Rect rec_des = new Rect(0, 0, witok_szer, witok_wys);

                Rect rec_src = new Rect(dystans_x,
                        dystans_y,
                        dbc.width - dystans_x,
                        dbc.height - dystans_y);


                plotno.drawBitmap(bmp, rec_src, rec_des, null);

            }
            ;


        }


        /**
         * Drag preview: the bitmap from the last full redraw is drawn shifted by the drag offset,
         * with white where it runs out; no tiles are read.
         */
        public void rysujPrzesunMape(Canvas plotno, int przesun_x ,int przesun_y ){


            plotno.drawColor(Color.WHITE);


            if (nr_zoom > 0 || mnoznik == 1.0) {
                plotno.drawBitmap(bmp, 0 - kwadrat + przesun_x, 0 - kwadrat + przesun_y, null);
            } else {

                int sx = (int) (witok_szer * mnoznik) / 2;
                int sy = (int) (witok_wys * mnoznik) / 2;

                int dystans_x = dbc.width / 2 - sx;
                int dystans_y = dbc.height / 2 - sy;

                Rect rec_des = new Rect(0, 0, witok_szer, witok_wys);

                // In the magnified case, the source rectangle moves against the drag, so the
                // content follows the finger.
                Rect rec_src = new Rect(dystans_x - przesun_x,
                        dystans_y - przesun_y,
                        dbc.width - dystans_x - przesun_x,
                        dbc.height - dystans_y - przesun_y);


                plotno.drawBitmap(bmp, rec_src, rec_des, null);
            }
            ;


        }

        /**
         * Draws the track, route, waypoints and the line to the target waypoint into the map
         * bitmap, so they move with it during a drag.
         */
        public void rysujDodatki(Bitmap bitmapa) {
            Canvas canvas = new Canvas(bitmapa);

            this.rysuj_sciezke(canvas,c_Opcje.gpsOpcje.sciezka, c_Opcje.kolor_sciezki, false, c_Opcje.rysuj_sciezke);

            if ( c_Opcje.gpsOpcje.trasa.sciezka.size() > 500  )
            {
                this.rysuj_sciezke(canvas,c_Opcje.gpsOpcje.trasa, c_Opcje.kolor_trasy,false, c_Opcje.rysuj_sciezke);
            }else
            {
                this.rysuj_sciezke(canvas,c_Opcje.gpsOpcje.trasa, c_Opcje.kolor_trasy,false, c_Opcje.rysuj_sciezke);
            }

            this.rysuj_punkty(canvas,c_Opcje.gpsOpcje.punkty,c_Opcje.rysuj_punkty);

            this.rysuj_idz_do(canvas,c_Opcje.gpsOpcje.punkty,c_Opcje.numer_punktu_idz_do,c_Opcje.wyswietlaj_idz_do);


        }


        /**
         * Draws a red line from the chosen waypoint to the bitmap centre, which is the view
         * centre, when the option is on and the index exists.
         */
        private void rysuj_idz_do(Canvas canvas, c_punkty punkty, int nr_punkt, boolean rysuj_idz_do) {
            if (rysuj_idz_do) {
                if (punkty != null) {
                    if ( punkty.punkty.size() > nr_punkt )
                        try {

                            Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
                            pen.setColor(Color.RED);
                            pen.setStyle(Paint.Style.STROKE);
                            pen.setStrokeWidth(1.5f);
                            pen.setAlpha(255);

                            c_punkty.waypoint punkt = punkty.punkty.get(nr_punkt);

                            int bx = polozenie_na_bitmapie_x(act_kamap.zwroc_polozenie_w_pikselach_na_rysunku_x(punkt.polozenie_X));
                            int by = polozenie_na_bitmapie_y(act_kamap.zwroc_polozenie_w_pikselach_na_rysunku_y(punkt.polozenie_Y));

                            int pbx = canvas.getWidth() / 2;
                            int pby = canvas.getHeight() / 2;

                            canvas.drawLine(bx, by, pbx, pby, pen);


                        } catch (Throwable exception) {

                        }

                }
                ;

            }
            ;


        }

        /**
         * Draws each waypoint as a cross, a wide half-transparent red one under a thin green one,
         * with its name in blue over a white outline. The arm length is a fortieth of the shorter
         * side.
         */
        private void rysuj_punkty(Canvas canvas, c_punkty punkty, boolean rysuj_punkty) {
            if (rysuj_punkty) {
                if (punkty != null) {


                    int size = punkty.punkty.size();

                    try {
                        if (size > 0) {

                            Paint pen = new Paint();
                            Paint pen2 = new Paint(Paint.ANTI_ALIAS_FLAG);
                            pen2.setColor(Color.RED);
                            pen.setColor(Color.GREEN);

                            pen.setStyle(Paint.Style.STROKE);
                            pen2.setStyle(Paint.Style.STROKE);
                            pen.setStrokeWidth(1.5f);
                            pen2.setStrokeWidth(5.0f);
                            pen2.setAntiAlias(true);
                            pen2.setAlpha(150);
                            pen.setAlpha(180);

                            Paint tpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            tpaint.setColor(Color.BLUE);
                            tpaint.setStrokeWidth(1.5f);
                            tpaint.setAntiAlias(true);

                            Paint tpaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
                            tpaint2.setColor(Color.WHITE);
                            tpaint.setStrokeWidth(1.5f);
                            tpaint2.setAntiAlias(true);
                            tpaint2.setAlpha(200);

                            int ramie;

                            if (witok_wys > witok_szer) {
                                ramie = witok_szer / 40;
                            } else {
                                ramie = witok_wys / 40;
                            }
                            ;

                            int przes = ramie + 2;
                            int przes2 = 2;
                            tpaint.setTextSize((int) (ramie * 1.5));
                            tpaint2.setTextSize((int) (ramie * 1.5));

                            // Text size is 16 px, or 19 px on screens with density above 1,
                            // because the density is capped at 1.2.
                            double scale = act_kamap.getResources().getDisplayMetrics().density;


                            if (scale > 1) scale = 1.2;

                            int pix = (int) (16 * (scale));

                            tpaint.setTextSize(pix);
                            tpaint2.setTextSize(pix);


                            for (c_punkty.waypoint punkt : punkty.punkty) {

                                int bx = polozenie_na_bitmapie_x(act_kamap.zwroc_polozenie_w_pikselach_na_rysunku_x(punkt.polozenie_X));
                                int by = polozenie_na_bitmapie_y(act_kamap.zwroc_polozenie_w_pikselach_na_rysunku_y(punkt.polozenie_Y));


                                // The lower cross is 2 px longer on each arm; ramie is then set
                                // back for the next point.
                                ramie = ramie + 2;

                                canvas.drawLine(bx, by, bx - ramie, by, pen2);
                                canvas.drawLine(bx, by, bx + ramie, by, pen2);
                                canvas.drawLine(bx, by, bx, by - ramie, pen2);
                                canvas.drawLine(bx, by, bx, by + ramie, pen2);
                                ramie = ramie - 2;

                                canvas.drawLine(bx, by, bx - ramie, by, pen);
                                canvas.drawLine(bx, by, bx + ramie, by, pen);
                                canvas.drawLine(bx, by, bx, by - ramie, pen);
                                canvas.drawLine(bx, by, bx, by + ramie, pen);

                                //nazwy
                                bx = bx + 3;
                                // The name is drawn twice in white, shifted 2 px diagonally each
                                // way, then in blue; it starts 3 px right of the point and ramie +
                                // 2 below it.
                                canvas.drawText(punkt.nazwa, bx - przes2, przes + przes2 + by, tpaint2);
                                canvas.drawText(punkt.nazwa, bx + przes2, przes - przes2 + by, tpaint2);
                                canvas.drawText(punkt.nazwa, bx, by + przes, tpaint);



                            }
                            ;

                        }


                    } catch (Throwable exception) {

                    }

                }
                ;

            }
            ;


        }


        /**
         * Draws a path as lines between its points in bitmap pixels. kolor 0 to 2 draw a wide
         * half-transparent line under a thin one; 3 to 5 draw only the wide line, more opaque.
         * Nothing is drawn for fewer than two points.
         */
        private void rysuj_sciezke(Canvas canvas, c_sciezka sciezka, int kolor, boolean skrocony, boolean rysuj_sciezke) {

            if (rysuj_sciezke) {
                if (sciezka != null) {


                Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
                Paint pen2 = new Paint(Paint.ANTI_ALIAS_FLAG);

                if (kolor == 0) {
                    pen.setColor(Color.BLACK);
                    pen2.setColor(Color.BLUE);
                } else if (kolor == 1) {
                    pen.setColor(Color.GREEN);
                    pen2.setColor(Color.BLUE);
                } else if (kolor == 2) {
                    pen.setColor(Color.BLUE);
                    pen2.setColor(Color.RED);
                }

                if (kolor == 3) {
                    pen2.setColor(Color.GREEN);
                } else if (kolor == 4) {
                    pen2.setColor(Color.BLUE);
                } else if (kolor == 5) {
                    pen2.setColor(Color.RED);
                }


                if (kolor < 3) {
                    pen.setStyle(Paint.Style.STROKE);
                    pen2.setStyle(Paint.Style.STROKE);
                    pen.setStrokeWidth(1.5f);
                    pen2.setStrokeWidth(5.0f);
                    pen.setAntiAlias(true);
                    pen2.setAntiAlias(true);
                    pen2.setAlpha(120);
                } else {
                    pen2.setStyle(Paint.Style.STROKE);
                    pen2.setStrokeWidth(5.0f);
                    pen2.setAntiAlias(true);
                    pen2.setAlpha(170);
                }
                ;


                if (!skrocony) {

                    if (sciezka.sciezka.size() > 1) {
                        int bx;
                        int by;
                        int pbx = 0;
                        int pby = 0;
                        int odl;
                        int odl2;
                        int i = 0;
                        // Points from index size - 10 on are always drawn; for size 100, that is i
                        // from 91 to 100.
                        int liczba_sciezki2 = sciezka.sciezka.size() - 10;


                        c_sciezka.punkt_sciezki poprzedni = sciezka.sciezka.get(0);
                        pbx = act_kamap.zwroc_polozenie_w_pikselach_na_rysunku_x(poprzedni.polozenie_X);
                        pbx = polozenie_na_bitmapie_x(pbx);
                        pby = act_kamap.zwroc_polozenie_w_pikselach_na_rysunku_y(poprzedni.polozenie_Y);
                        pby = polozenie_na_bitmapie_y(pby);


                        for (c_sciezka.punkt_sciezki punkt : sciezka.sciezka) {

                            i = i + 1;

                            bx = act_kamap.zwroc_polozenie_w_pikselach_na_rysunku_x(punkt.polozenie_X);
                            bx = polozenie_na_bitmapie_x(bx);
                            by = act_kamap.zwroc_polozenie_w_pikselach_na_rysunku_y(punkt.polozenie_Y);
                            by = polozenie_na_bitmapie_y(by);

                            odl = Math.abs(bx - pbx);
                            odl2 = Math.abs(by - pby);

                            // pomija punkty blizsze niz 4 piksele, poza ostatnimi 10
                            if (odl > 4 || odl2 > 4 || i > liczba_sciezki2) {

                                canvas.drawLine(pbx, pby, bx, by, pen2);
                                if (kolor < 3) {
                                    canvas.drawLine(pbx, pby, bx, by, pen);
                                }

                                // The previous point moves only when a line is drawn, so skipped
                                // points add up until the gap exceeds 4 px on one axis.
                                pbx = bx;
                                pby = by;

                            }
                            ;

                        }
                        ;

                    }
                    ;


                } else {

                    if (sciezka.sciezka.size() > 1) {


                        int bx;
                        int by;
                        int pbx = 0;
                        int pby = 0;
                        int odl;
                        int odl2;
                        int skok = 10;
                        int i = 0;
                        // With 5000 points, indexes 10, 20 and so on up to 4000 are used, then
                        // every index from 4001; the 4 px rule then applies as above.
                        int liczba_sciezki = sciezka.sciezka.size() - 1000;
                        int liczba_sciezki2 = sciezka.sciezka.size() - 10;

                        c_sciezka.punkt_sciezki poprzedni = sciezka.sciezka.get(0);

                        pbx = act_kamap.zwroc_polozenie_w_pikselach_na_rysunku_x(poprzedni.polozenie_X);
                        pbx = polozenie_na_bitmapie_x(pbx);
                        pby = act_kamap.zwroc_polozenie_w_pikselach_na_rysunku_y(poprzedni.polozenie_Y);
                        pby = polozenie_na_bitmapie_y(pby);


                        for (c_sciezka.punkt_sciezki punkt : sciezka.sciezka) {

                            i = i + 1;

                            // poza ostatnimi 1000 punktami rysuje co 10-ty
                            if ((i % skok) == 0 || i > liczba_sciezki) {

                                bx = act_kamap.zwroc_polozenie_w_pikselach_na_rysunku_x(punkt.polozenie_X);
                                bx = polozenie_na_bitmapie_x(bx);
                                by = act_kamap.zwroc_polozenie_w_pikselach_na_rysunku_y(punkt.polozenie_Y);
                                by = polozenie_na_bitmapie_y(by);

                                odl = Math.abs(bx - pbx);
                                odl2 = Math.abs(by - pby);

                                if (odl > 4 || odl2 > 4 || i > liczba_sciezki2) {

                                    canvas.drawLine(pbx, pby, bx, by, pen2);
                                    if (kolor < 3) {
                                        canvas.drawLine(pbx, pby, bx, by, pen);
                                    }

                                    pbx = bx;
                                    pby = by;

                                }
                                ;



                            }
                            ;

                        }
                        ;

                    }
                    ;

                }
                ;

            }
            ;

            }

        };


        /**
         * Draws the heading arrow with its tip at the view centre and its notched tail extending
         * opposite the heading, filled in the configured colour and outlined in black. Sizes 0, 1
         * and 2 are small, normal and large; negative sizes use the normal dimensions, and 3 or
         * more draws nothing.
         */
        private void rysuj_strzalke(double angle, Canvas canvas) {

            try {


                int kolor_wskaznika = c_Opcje.kolor_wskaznika;
                int wielkosc_wskaznika = c_Opcje.wielkosc_wskaznika;

                Paint pen3 = new Paint(Paint.ANTI_ALIAS_FLAG);

                pen3.setColor(Color.BLACK);
                pen3.setStyle(Paint.Style.STROKE);
                pen3.setStrokeWidth(2);
                pen3.setAntiAlias(true);


                Paint wypelnienie = new Paint();

                wypelnienie.setStyle(Paint.Style.FILL_AND_STROKE);

                if (kolor_wskaznika == 0) {
                    wypelnienie.setColor(Color.RED);
                } else if (kolor_wskaznika == 1) {
                    wypelnienie.setColor(Color.YELLOW);
                } else {
                    wypelnienie.setColor(Color.BLUE);
                }
                ;


                wypelnienie.setAlpha(150);


                int dl_w;
                int szer_m;
                int rozszez;
                int wciecie;


                if (wielkosc_wskaznika == 0) {
                    // wskaznik maly
                    dl_w = 25;
                    szer_m = 2;
                    rozszez = 6;
                    wciecie = 8;
                } else if (wielkosc_wskaznika == 1) {

                    // wskaznik normalny
                    dl_w = 75;
                    szer_m = 2;
                    rozszez = 10;
                    wciecie = 10;
                } else if (wielkosc_wskaznika == 2) {

                    // wskaznik duzy
                    dl_w = 150;
                    szer_m = 4;
                    rozszez = 20;
                    wciecie = 20;
                } else {
                    dl_w = 75;
                    szer_m = 2;
                    rozszez = 10;
                    wciecie = 10;
                }
                ;



                if (wielkosc_wskaznika < 3) {

                    Point center = new Point(witok_szer / 2, witok_wys / 2);

                    // Shifting the centre back 8 px and then taking p7 8 px forward puts the tip
                    // at the view centre, up to rounding. p0 is the tail end, dl_w behind; p1 and
                    // p2 spread szer_m + rozszez to each side of it; p12s is the notch, wciecie in
                    // front of the tail. Normal size gives a 75 px arrow, a 24 px wide tail and a
                    // 10 px notch.
                    Point p7 = punktNaOkregu(center, 8, 180 + angle);


                    center = p7;
                    Point p0 = punktNaOkregu(center, dl_w, 180 + angle);
                    Point p1 = punktNaOkregu(p0, szer_m + rozszez, 270 + angle);
                    Point p2 = punktNaOkregu(p0, szer_m + rozszez, 90 + angle);
                    Point p12s = punktNaOkregu(center, dl_w - wciecie, angle + 180);

                    p7 = punktNaOkregu(center, 8, angle);

                    Path path = new Path();


                    // The path runs from the tip to one tail corner, the notch, the other tail
                    // corner and back to the tip.
                    path.setFillType(Path.FillType.EVEN_ODD);
                    path.moveTo(p7.x, p7.y);
                    path.lineTo(p2.x, p2.y);
                    path.lineTo(p12s.x, p12s.y);
                    path.lineTo(p1.x, p1.y);
                    path.lineTo(p7.x, p7.y);
                    path.close();


                    canvas.drawPath(path, wypelnienie);
                    canvas.drawPath(path, pen3);

                }
                ;

            } catch (Exception ex) {
            }

        }


        //wylicza punkt na okregu
        private Point punktNaOkregu(Point center, double radius, double angle) {

            double tangle;
            // Converts compass degrees (0 up, clockwise) to math degrees (0 right,
            // counterclockwise): 90 - angle, or 450 - angle above 90 to stay positive, then to
            // radians. Screen y grows downward, so y is subtracted. Angle 90 gives a point to the
            // right; angle 0 gives a point above.
            if (angle <= 90.0) tangle = (90.0 - angle);
            else tangle = (360.0 - angle + 90.0);

            tangle *= 0.01745329251994329557;

            double x = radius * Math.cos(tangle);
            double y = radius * Math.sin(tangle);

            return new Point((int) Math.round(center.x + x), (int) Math.round(-y + center.y));
        }

        /**
         * With one finger, a press starts a gesture, a move drags the map, and a release ends the
         * drag, detects a double tap or adds a route point. With two fingers, moves are compared
         * with a baseline distance to zoom in steps. The event is always consumed.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {


            if (event.getPointerCount() == 1) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    palec_x = (int) event.getX();
                    palec_y = (int) event.getY();

                    palec_x_tmp = palec_x;
                    palec_y_tmp = palec_y;
                    przesun_x = 0;
                    przesun_y = 0;

                    tryb_zoom = 0;
                    czas_nacisniecie = System.currentTimeMillis();
                }
                ;

                if (event.getAction() == MotionEvent.ACTION_MOVE && tryb_zoom == 0) {

                    // Finger movement is scaled by mnoznik into bitmap pixels; the centre moves
                    // opposite to the finger and przesun_x moves with it. At mnoznik 0.5, a finger
                    // moving 40 px right moves the centre 20 px left.
                    int rx = (int) ((palec_x_tmp - (int) event.getX()) * mnoznik);
                    int ry = (int) ((palec_y_tmp - (int) event.getY()) * mnoznik);

                    przesun_x = przesun_x - rx;
                    przesun_y = przesun_y - ry;
                    poz_x = poz_x + rx;
                    poz_y = poz_y + ry;

                    palec_x_tmp = (int) event.getX();
                    palec_y_tmp = (int) event.getY();

                    // Mode 2 makes the next draw shift the old bitmap instead of reading tiles;
                    // the relative position is updated at once and GPS following pauses.
                    funkcja = 2;
                    pozycja_m_x = zwroc_polozenie_w_wartosciach_bezwzglednych_x(poz_x);
                    pozycja_m_y = zwroc_polozenie_w_wartosciach_bezwzglednych_y(poz_y);

                    momentPrzesuwajMapeGPS = System.currentTimeMillis();
                    przesuwajMapeGPS = false;

                    invalidate();
                }
                ;

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    lastdx = (int) event.getX();
                    lastdy = (int) event.getY();
                }
                ;
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    long pressTime = System.currentTimeMillis();
                    int gx = (int) event.getX();
                    int gy = (int) event.getY();

                    // Double-tap tolerance is a fifteenth of the view size on each axis, with at
                    // most 250 ms between releases.
                    int rx = witok_szer / 15;
                    int ry = witok_wys / 15;

                    // register a double press even if the second press
                    // is off by a few pixel
                    if (pressTime - lastPressTime <= DOUBLE_PRESS_INTERVAL
                            && Math.abs(lastx - gx) < rx && Math.abs(lasty - gy) < ry
                            && Math.abs(lastdx - gx) < rx && Math.abs(lastdy - gy) < ry
                            && (!wlaczona_edycja_trasy)) {

                        // A double tap animates to the tapped point and then zooms in. Resetting
                        // the last press time and positions means a third tap starts a new pair.
                        skok_przesunpowieksz = 0;
                        przesun_powieksz(zwroc_polozenie_w_wartosciach_wzglednych_z_ekranu_x(gx), zwroc_polozenie_w_wartosciach_wzglednych_z_ekranu_y(gy));

                        lastPressTime  = 0;
                        lastx = -100;
                        lasty = -100;
                        lastdx = -100;
                        lastdy = -100;

                        momentPrzesuwajMapeGPS = System.currentTimeMillis();
                        przesuwajMapeGPS = false;
                    }else
                    {
                        lastPressTime = pressTime;
                        lastx = (int) event.getX();
                        lasty = (int) event.getY();
                    };


                    // A release after a drag or tap rebuilds the bitmap at the new centre, adds a
                    // route point while drawing is on, and writes the centre in degrees to c_Opcje
                    // for the panels.
                    if (tryb_zoom == 0) {
                        funkcja = 1;

                        if (wlaczona_edycja_trasy && wlaczone_rysowanie_trasy)
                        {
                            dodaj_punk_trasy((int) event.getX(), (int) event.getY());
                        };

                        double sz[] = new double[1];
                        double dl[] = new double[1];
                        c_Opcje.dane_kalibracji.licz_polozenie_w_stopniach(pozycja_m_x,pozycja_m_y,sz,dl);
                        c_Opcje.mapaDlugosc = dl[0];
                        c_Opcje.mapaSzerokosc = sz[0];

                        wypelnij_panele();

                        invalidate();


                    } else if (zoom_w == 0) {

                        // A pinch that made no step while moving is judged at release: more than
                        // 20 px wider zooms in, and more than 20 px narrower zooms out.
                        double roznica = (Math.sqrt(Math.pow((zoom2_p2_x - zoom2_p1_x), 2) + Math.pow((zoom2_p2_y - zoom2_p1_y), 2)) -
                                Math.sqrt(Math.pow((zoom1_p2_x - zoom1_p1_x), 2) + Math.pow((zoom1_p2_y - zoom1_p1_y), 2)));

                        if (roznica > 20) {
                            //zoom+
                            powieksz();
                        } else if (roznica < -20) {
                            pomniejsz();
                        }
                        ;

                        funkcja = 1;
                        invalidate();

                    }
                    ;

                    tryb_zoom = 0;

                }

            } else {

                if (event.getAction() == MotionEvent.ACTION_MOVE) {


                    // The first two-finger move sets the baseline and its time.
                    if (tryb_zoom == 0) {
                        tryb_zoom = 1;
                        zoom_w = 0;

                        zoom1_p1_x = (int) event.getX(0);
                        zoom1_p1_y = (int) event.getY(0);
                        zoom1_p2_x = (int) event.getX(1);
                        zoom1_p2_y = (int) event.getY(1);
                        czas_nacisniecie = System.currentTimeMillis();
                    } else {
                        zoom2_p1_x = (int) event.getX(0);
                        zoom2_p1_y = (int) event.getY(0);
                        zoom2_p2_x = (int) event.getX(1);
                        zoom2_p2_y = (int) event.getY(1);

                        // The step threshold is a fifth of the shorter side, or a third of that
                        // within the first 700 ms; a shorter side of 1080 gives 216 px, or 72 px
                        // early on. Each step resets the baseline, so one long pinch can zoom
                        // several steps.
                        int skok;
                        if (witok_szer < witok_wys) skok = witok_szer / 5;
                        else skok = witok_wys / 5;

                        int skok2 = skok / 3;

                        int roznica = (int) (Math.sqrt(Math.pow((zoom2_p2_x - zoom2_p1_x), 2) + Math.pow((zoom2_p2_y - zoom2_p1_y), 2)) -
                                Math.sqrt(Math.pow((zoom1_p2_x - zoom1_p1_x), 2) + Math.pow((zoom1_p2_y - zoom1_p1_y), 2)));

                        if (roznica > skok || roznica < skok * (-1) ||
                                (((System.currentTimeMillis() - czas_nacisniecie) < 700) && (roznica > skok2 || roznica < skok2 * (-1)))
                                ) {
                            //zoom+
                            zoom1_p1_x = (int) event.getX(0);
                            zoom1_p1_y = (int) event.getY(0);
                            zoom1_p2_x = (int) event.getX(1);
                            zoom1_p2_y = (int) event.getY(1);

                            if (((System.currentTimeMillis() - czas_nacisniecie) < 700) && (roznica > skok2 || roznica < skok2 * (-1))) {
                                Log.v("aaa", "Pomniejsz++");
                            }
                            ;

                            if (roznica > 0) {
                                powieksz();
                            } else if (roznica < 0) {
                                pomniejsz();
                            }

                            zoom_w = 1;
                        }
                        ;
                    }
                    ;
                }
                ;


            }


            return true;
        }


        /**
         * Frees the bitmap and drops the pixel buffer; when this is called from Start, dziala is
         * already false, so onDraw skips drawing.
         */
        public void czysc() {

            try {
                if (bmp != null) {
                    bmp.recycle();
                    ;
                }
                ;
                dbc = null;
                System.gc();

            } catch (Throwable ignore) {
            }
        }

    }


    /**
     * Holds an int ARGB buffer the size of a bitmap. The background and tiles are written into the
     * buffer, and getBimap copies it into the bitmap in one call.
     */
    public class DrawableBitmapContainer {

        private Bitmap image;
        /**
         * Cached at construction; every index below uses width as the row stride.
         */
        private int width, height;

        /**
         * stała kolor biały
         */
        public static final int WHITE_COLOR = 0xffffffff;
        /**
         * tablica pixeli obrazu bitmapy
         */
        public int[] pixels;


        /**
         * Konstruktor obrazu bitmapy
         * @param _source bitmapa
         */
        public DrawableBitmapContainer(Bitmap _source) {

            this.image = _source;
            this.width = image.getWidth();
            this.height = image.getHeight();
            this.pixels = new int[width * height];

        }

        /**
         * Pobiera jeden pixel z mapy obrazu
         * @param x współrzędna x
         * @param y współrzędna y
         * @return color pixel
         */
        public int getPixel(int x, int y) {
            // Row-major index: y rows of width pixels, then x. With width 992, (8, 2) gives index
            // 1992.
            return pixels[width * y + x];
        }

        /**
         * Ustawia jeden pixel w mapie bitmapy
         * @param x współrzędna x
         * @param y współrzędna y
         * @param color Integer kolor
         */
        public void setPixel(int x, int y, int color) {
            pixels[width * y + x] = color;
        }


        /**
         * Pobiera obraz bitmapy
         * @return Bitmap obraz
         */
        public Bitmap getBimap() {
            // Copies the whole buffer, with row stride width, into the bitmap and returns that
            // same bitmap.
            image.setPixels(pixels, 0, width, 0, 0, width, height);

            return this.image;
        }

        public Bitmap getBimap_biel() {


            // Clears the buffer to transparent and then copies it into the bitmap.
            int max = pixels.length;
            int kolor = Color.TRANSPARENT;

            for (int i = 0; i < max; i++) {

                pixels[i] = kolor;

            }

            image.setPixels(pixels, 0, width, 0, 0, width, height);

            return this.image;
        }


        /**
         * Pobiera szerokość bitmapy obrazu
         * @return int szerokość bitmapy
         */
        public int getWidth() {
            return this.image.getWidth();
        }

        /**
         * Pobiera wysokość bitmapy obrazu
         * @return int wysokość
         */
        public int getHeight() {
            return this.image.getHeight();
        }

        /**
         * Rysuje biel tła
         */
        public void drowWhite() {

            // Fills the whole buffer with opaque white; the bitmap changes only at the next
            // getBimap.
            int max = width * height;
            int kolor = DrawableBitmapContainer.WHITE_COLOR;

            for (int i = 0; i < max; i++) {

                pixels[i] = kolor;

            }

        }

        /**
         * Rysuje tło przezroczyste
         */
        public void drowTransparent() {

            // Fills the buffer with transparent pixels without copying it into the bitmap.
            int max = pixels.length;
            int kolor = Color.TRANSPARENT;

            for (int i = 0; i < max; i++) {

                pixels[i] = kolor;

            }

        }


    };


}
