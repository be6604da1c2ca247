/*
 * Runs at app start as a splash screen. On the first launch it seeds the database with seven
 * sections and two scenarios, each with one item, and then clears the first-launch flag. On later
 * launches it sets every item's state to -1 instead. After one second it closes itself and opens
 * the home screen.
 */
package com.zenrelia.atronhms;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;

import com.zenrelia.atronhms.Class.AppDatabaseHelper;

public class ActivitySplash extends AppCompatActivity
{
    @Override
    public void onBackPressed() { }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        SharedPreferences launchData = getSharedPreferences("Launch_Data", MODE_PRIVATE);
        boolean appFirstLaunch = launchData.getBoolean("App_First_Launch", true);

        AppDatabaseHelper appDatabaseHelper = new AppDatabaseHelper(ActivitySplash.this);
        if(appFirstLaunch)
        {
            appDatabaseHelper.insertSection(1, "Parent Room", "اتاق والدین");
            appDatabaseHelper.insertSection(2, "Teen Room", "اتاق فرزند");
            appDatabaseHelper.insertSection(3, "Child Room", "اتاق کودک");
            appDatabaseHelper.insertSection(4, "Living Room", "پذیرایی");
            appDatabaseHelper.insertSection(5, "Kitchen", "آشپزخانه");
            appDatabaseHelper.insertSection(6, "Store Room", "انبار");
            appDatabaseHelper.insertSection(7, "Garage", "پارکینگ");

            appDatabaseHelper.insertScenario("همه روشن (پیامک)");
            appDatabaseHelper.insertScenarioItem(-1, 1, "allon", 0);

            appDatabaseHelper.insertScenario("همه خاموش (پیامک)");
            appDatabaseHelper.insertScenarioItem(-2, 2, "aloff", 0);

            // The flag is written only after all seeding calls, so seeding runs on the first
            // launch alone.
            launchData.edit().putBoolean("App_First_Launch", false).apply();
        }
        else
        {
            Cursor cursor = appDatabaseHelper.getItems();
            // Walks every row returned by getItems, passing column 0 as the item id.
            for(int cursorIndex=0 ; cursorIndex<cursor.getCount() ; cursorIndex++)
            {
                cursor.moveToPosition(cursorIndex);
                appDatabaseHelper.updateItemState(cursor.getInt(0), -1);
            }
            cursor.close();
        }
        appDatabaseHelper.close();

        {
            // The tick interval equals the total time, so only onFinish matters, and it runs after
            // about one second.
            new CountDownTimer(1000, 1000)
            {
                @Override
                public void onTick(long millisUntilFinished) { }

                @Override
                public void onFinish()
                {
                    Intent intent = new Intent(ActivitySplash.this, ActivityHome.class);
                    // Finishing the splash means back from the home screen does not return here.
                    finish();
                    startActivity(intent);
                }
            }.start();
        }
    }
}
