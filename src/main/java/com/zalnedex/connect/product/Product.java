/*
 * Holds what the app knows about one speaker: fixed model details from subclasses, live readings
 * from the SpeakerConnection it is attached to, and the latest firmware version published by a web
 * service. The constructor starts an asynchronous version fetch keyed by getProductCode(), and its
 * listener stores the answer in firmwareVersion for isUpdateAvailable to compare with the version
 * the connection reports. attach swaps in a connection and then runs either the primary or the
 * secondary list of request lambdas, each of which goes through the current connection. Getters
 * fall back to fixed defaults while connection is null.
 */
package com.zalnedex.connect.product;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.zalnedex.connect.R;
import com.zalnedex.connect.http.JsonFetcher;
import com.zalnedex.connect.http.ResponseListener;
import com.zalnedex.connect.protocol.SpeakerConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Base class for the supported products. Each product line has a concrete sub-class
 * of this class.
 */

public abstract class Product
{
    public static final String TAG = Product.class.getSimpleName();

    /**
     * Starts as an unattached connection, so getters have something to read before attach replaces
     * it.
     */
    private SpeakerConnection connection = new SpeakerConnection();

    protected Context context;

    private JsonFetcher versionFetcher = new JsonFetcher();

    /**
     * Stays empty until the server answers, and is reset to empty when the answer has no usable
     * version field.
     */
    private String firmwareVersion = "";


    /**
     * Field initializers have already run here, so versionFetcher and the task lists exist. The
     * listener is set before fetchAsync is called. The request URL is the connect.versions.url
     * system property, or a built-in default, followed by getProductCode() as a decimal number;
     * for example, 0x0101 gives 257. This runs inside the subclass's super() call, and the
     * subclasses answer getProductCode() with constants that need no fields of their own.
     */
    public Product(Context context)
    {
        this.context = context;

        // keep the firmware version reported by the server
        versionFetcher.listener = new ResponseListener()
        {
            @Override
            public void onSuccess(JSONObject responseData)
            {
                try
                {
                    // getString throws when the key is missing, which lands in the catch below.
                    firmwareVersion = responseData.getString("version");
                }

                catch (Exception e)
                {
                    firmwareVersion = "";
                    Log.d(TAG, "Error parsing firmware version:\n" + e);
                }
            }

            @Override
            public void onError(String message)
            {

            }
        };


        // fetch the latest firmware version for this product
        versionFetcher.fetchAsync(System.getProperty("connect.versions.url", "https://api.vendor.example/kcf/services/versions/get/")
                + getProductCode());
    }


    public enum Source
    {
        /**
         * These codes are matched against raw source values such as the one getSourceId returns;
         * UNKNOWN (-1) is what fromCode gives when nothing matches.
         */
        BLUETOOTH(0), IOS_DOCK(1), AUXILIARY(2), USB_DRIVE(3), WIFI(4), FM(5), OFF(6), UNKNOWN(-1);

        private int code;

        private Source(int code)
        {
            this.code = code;
        }

        /**
         * Scans every constant in turn; a code with no match, such as 9, gives UNKNOWN rather than
         * null.
         */
        public static Source fromCode(int code)
        {
            for (Source item : Source.values())
            {
                if (item.code == code) {
                    return item;
                }
            }

            return UNKNOWN;
        }

        public int getCode()
        {
            return this.code;
        }
    }

    /**
     * The default stepping order for products that don't replace the list; the anonymous ArrayList
     * subclass fills it during construction.
     */
    public ArrayList<Source> sources = new ArrayList<Source>()
    {{
        add(Source.BLUETOOTH);
        add(Source.AUXILIARY);
        add(Source.FM);
        add(Source.OFF);
    }};

    public abstract String getModelName();

    public abstract Uri getManualUrl();

    /**
     * Takes a raw source code and returns the source before it in the list, wrapping around. With
     * the default list, removing OFF leaves BLUETOOTH, AUXILIARY, FM. Code 2 (AUXILIARY) sits at
     * index 1 and gives BLUETOOTH; code 0 gives -1, which wraps to FM.
     */
    public Source getPreviousSource(int currentSource)
    {
        // Works on a copy, so removing OFF leaves the shared sources list untouched.
        ArrayList<Source> compatibleSources = (ArrayList<Source>) sources.clone();

        // OFF is never part of the sources to step through
        compatibleSources.remove(Source.OFF);

        // A source that is not in the list, such as WIFI (4) or an unknown code, gives -1 here,
        // which then wraps to the last entry.
        int index = compatibleSources.indexOf(Source.fromCode(currentSource));

        // step back in the list
        index--;

        // wraparound
        if (index < 0) {
            // If OFF was the only source, the copy is empty and get(-1) throws
            // IndexOutOfBoundsException.
            index = compatibleSources.size() - 1;
        }

        return compatibleSources.get(index);
    }

    public abstract short getProductCode();

    /**
     * This default suits products without artwork; getIcon then returns null.
     */
    public Drawable getIconForColor(int colorCode) {return null;}

    /**
     * Final, so every product's icon comes from the color the connection reports, which is 0 until
     * one is received.
     */
    public final Drawable getIcon()
    {
        if (connection != null) {
            return getIconForColor(connection.system.state.getSystemColor());
        }

        return null;
    }

    public SpeakerConnection getConnection()
    {
        return this.connection;
    }

    public int getThemeResId(){return R.style.BullFrogTheme;}

    public float getBassLevel()
    {
        if (connection != null) {
            return connection.audio.settings.getBassLevel();
        }

        return 0.0f;
    }

    public int getBatteryLevel()
    {
        if (connection != null) {
            return connection.system.state.getBatteryLevel();
        }

        // 10 is the same value DeviceState.getBatteryLevel returns before any battery reply.
        return 10;
    }

    public float getTrebleLevel()
    {
        if (connection != null) {
            return connection.audio.settings.getTrebleLevel();
        }

        return 0.0f;

    }

    public int getSourceId()
    {
        if (connection != null) {
            return connection.system.state.getActiveSource();
        }

        // Without a connection the product reads as OFF (code 6), while an attached speaker that
        // has not reported a source yet reads as 0.
        return Source.OFF.getCode();

    }

    // compares dotted version strings (such as "1.2.3") part by part; the first part that differs
    // decides, and true means the server's firmwareVersion is higher there than the given version
    private Boolean isNewerFirmware(String version)
    {
        // Compares only with a non-zero product code and a non-empty device firmware string. An
        // empty server version parses as 0 in every part, so it never counts as newer.
        if (getProductCode() != 0 && !connection.system.state.getFirmwareVersion().isEmpty())
        {
            int cCharIndex = 0;

            // Each pass parses one dot-separated number from both strings; the inner loops stop on
            // the dot and the for-step skips it. A string with fewer parts contributes 0 there, so
            // server "1.2" equals device "1.2.0". Server "1.10.0" against device "1.9.3" compares
            // 1 with 1, then 10 with 9, and returns true.
            for (int pCharIndex = 0; pCharIndex < firmwareVersion.length() || cCharIndex < version.length(); pCharIndex++, cCharIndex++)
            {
                int productFW = 0;

                while (pCharIndex < firmwareVersion.length() && firmwareVersion.charAt(pCharIndex) != '.')
                {
                    productFW = (productFW * 10) + (firmwareVersion.charAt(pCharIndex) - '0');

                    pCharIndex++;
                }

                int candidateFW = 0;

                while (cCharIndex < version.length() && version.charAt(cCharIndex) != '.')
                {
                    candidateFW = (candidateFW * 10) + (version.charAt(cCharIndex) - '0');

                    cCharIndex++;
                }

                if (productFW > candidateFW)
                {
                    return true;
                }
                if (productFW < candidateFW) return false;
            }

            return false;
        }

        return false;
    }

    /**
     * Compares the server's version with the firmware version the attached connection reports;
     * true means the server's is higher.
     */
    public Boolean isUpdateAvailable()
    {
        return isNewerFirmware(connection.system.state.getFirmwareVersion());
    }


    /**
     * These private wrappers read the connection field when they are called, so after attach they
     * address the newly attached connection.
     */
    private void requestPairingCancel()
    {
        connection.settings.commands.requestPairingCancel();
    }

    private void requestFmRegion()
    {
        connection.fmTuner.commands.requestRegion();
    }

    private void requestProductInfo()
    {
        connection.system.commands.requestProductInfo();
    }

    /**
     * The six setSource wrappers send 0 through 5 through connection.fmTuner.
     */
    private void setSourceZero()
    {
        connection.fmTuner.commands.setSource(0);

    }

    private void setSourceOne()
    {
        connection.fmTuner.commands.setSource(1);

    }

    private void setSourceTwo()
    {
        connection.fmTuner.commands.setSource(2);

    }

    private void requestChargeStatus()
    {
        connection.system.commands.requestChargeStatus();
    }

    private void setSourceThree()
    {
        connection.fmTuner.commands.setSource(3);

    }

    private void setSourceFour()
    {
        connection.fmTuner.commands.setSource(4);

    }

    private void setSourceFive()
    {
        connection.fmTuner.commands.setSource(5);

    }

    private void requestStatus()
    {
        connection.device.commands.requestStatus();
    }

    private void requestBatteryLevel()
    {
        connection.system.commands.requestBatteryLevel();
    }

    private void requestSourceState()
    {
        connection.system.commands.requestSourceState();
    }

    private void requestHardwareRev()
    {
        connection.system.commands.requestHardwareRev();
    }

    private void requestSystemColor()
    {
        connection.system.commands.requestSystemColor();
    }

    private void requestFirmwareVersion()
    {
        connection.system.commands.requestFirmwareVersion();
    }

    private void requestPowerState()
    {
        connection.system.commands.requestPowerState();
    }

    private void requestOffDelayTime()
    {
        connection.system.commands.requestOffDelayTime();
    }

    private void requestBass()
    {
        connection.audio.commands.requestBass();
    }

    private void requestTreble()
    {
        connection.audio.commands.requestTreble();
    }

    private void requestMute()
    {
        connection.audio.commands.requestMute();
    }

    private void requestInputState()
    {
        connection.input.commands.requestState();
    }

    private void requestSettingsState()
    {
        connection.settings.commands.requestState();
    }

    private void requestBtFirmwareVersion()
    {
        connection.settings.commands.requestFirmwareVersion();
    }



    /**
     * Replaces the connection first so the task lambdas send on the new one. A value of 0 selects
     * the full primary list, and any other value the shorter secondary list; the tasks run one
     * after another on the calling thread.
     */
    public void attach(SpeakerConnection speakerConnection, int primaryOrSecondaryTask)
    {
        connection = speakerConnection;

        if (primaryOrSecondaryTask == 0)
        {
            runPrimaryTasks();
        }

        else
        {
            runSecondaryTasks();
        }

    }


    /**
     * The full query sequence: system and audio readings, input and settings state, pairing
     * cancel, FM region and product info, then sources 0 to 5 through fmTuner and a status request
     * last. Arrays.asList gives a fixed-size list, so entries can be replaced with set but not
     * added or removed.
     */
    public List<Runnable> primaryTasks =
            Arrays.asList(
                    () -> requestSystemColor(),
                    () -> requestPowerState(),
                    () -> requestChargeStatus(),
                    () -> requestBatteryLevel(),
                    () -> requestSourceState(),
                    () -> requestHardwareRev(),
                    () -> requestFirmwareVersion(),
                    () -> requestOffDelayTime(),
                    () -> requestBass(),
                    () -> requestTreble(),
                    () -> requestMute(),
                    () -> requestInputState(),
                    () -> requestSettingsState(),
                    () -> requestBtFirmwareVersion(),
                    () -> requestPairingCancel(),
                    () -> requestFmRegion(),
                    () -> requestProductInfo(),
                    () -> setSourceZero(),
                    () -> setSourceOne(),
                    () -> setSourceTwo(),
                    () -> setSourceThree(),
                    () -> setSourceFour(),
                    () -> setSourceFive(),
                    () -> requestStatus()
            );


    public void runPrimaryTasks()
    {
        for (Runnable task : primaryTasks)
        {
            task.run();
        }
    }


    /**
     * Six requests, all also in primaryTasks, used when attach gets a non-zero task selector.
     */
    public List<Runnable> secondaryTasks =
            Arrays.asList(
                    () -> requestHardwareRev(),
                    () -> requestFirmwareVersion(),
                    () -> requestSystemColor(),
                    () -> requestBatteryLevel(),
                    () -> requestChargeStatus(),
                    () -> requestPairingCancel()
            );


    public void runSecondaryTasks()
    {
        for (Runnable task : secondaryTasks)
        {
            task.run();
        }

    }


}
