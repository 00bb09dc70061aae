/*
 * A feature module whose moduleId is 0: it decodes incoming messages into a DeviceState and builds
 * the outgoing request and set commands. handleMessage picks the payload bytes for each command id
 * and stores the result under a string key, and the DeviceState getters return defaults for
 * anything not yet received. Each handled reply id is one more than the request id CommandSender
 * sends for it; for example, the firmware version is requested with 14 and answered with 15.
 */
package com.zalnedex.connect.protocol;

import android.util.Log;

import com.google.common.primitives.Bytes;

import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.List;

public class ProtocolHandler extends FeatureModule
{
    public static final String TAG = ProtocolHandler.class.getSimpleName();

    public DeviceState state = new DeviceState();

    public CommandSender commands = new CommandSender();

    @Override
    public byte moduleId() { return 0; }

    // the command id is at index 3, the payload starts at index 5
    public void handleMessage(List<Byte> message)
    {
        // A message shorter than the bytes a case reads throws IndexOutOfBoundsException.
        ByteValue cmd = new ByteValue(message.get(3).byteValue());

        // Ids with no case below leave the state unchanged.
        switch(cmd.value) {
            case 8:

                // The two payload bytes are read big-endian, ByteBuffer's default, so 0x01 then
                // 0x02 give 0x0102, the BF100 code in ProductFactory.
                short productId = ByteBuffer.wrap(Bytes.toArray(message.subList(5, 7))).getShort();

                state.setProductId(productId);

                break;


            case 15:

                // Three payload bytes become a dotted string; for example, 1, 4, 2 give "1.4.2", a
                // form Product.isNewerFirmware can compare.
                String fw_version = String.format("%d.%d.%d",
                        message.get(5),
                        message.get(6),
                        message.get(7));

                state.setFirmwareVersion(fw_version);
                break;

            case 13:

                String hw_version = String.format("%d.%d.%d",
                        message.get(5),
                        message.get(6),
                        message.get(7));

                state.setHardwareRev(hw_version);

                break;

            case 48:


                // Four payload bytes read as a big-endian float, the same layout setOffDelay
                // writes.
                float offDelayTime = ByteBuffer.wrap(Bytes.toArray(message.subList(5, 9))).getFloat();

                state.setOffDelayTime(offDelayTime);
                break;

            case 37:

                // Only a byte equal to 1 counts as charging; any other value stores false.
                state.setChargeStatus(message.get(5) == 1);

                break;

            case 39:

                byte batteryLevel = message.get(5);

                state.setBatteryLevel(batteryLevel);
                break;

            case 25:

                int selectedSource = message.get(5).byteValue();
                state.setActiveSource(selectedSource);
                break;


            case 35:

                int powerStatus = message.get(5);

                state.setPowerStatus(powerStatus);

                break;

            case 20:

                int systemColor = message.get(5).byteValue();

                state.setSystemColor(systemColor);

                break;
        }

    }

    /**
     * An inner class, so its senders use the handler's connection; the request methods send only
     * module 0 and a command id.
     */
    public class CommandSender
    {
        public void requestFirmwareVersion(){
            connection.sendCommand((byte) 0, (byte) 14);
        }
        public void requestHardwareRev(){
            connection.sendCommand((byte) 0, (byte) 12);
        }
        public void requestStatus(){
            connection.sendCommand((byte) 0, (byte) 2);
        }
        public void requestChargeStatus(){
            connection.sendCommand((byte) 0, (byte) 36);
        }
        public void requestBatteryLevel(){
            connection.sendCommand((byte) 0, (byte) 38);
        }

        public void requestOffDelayTime() {
            connection.sendCommand((byte) 0, (byte) 47);
        }
        public void requestProductInfo() {
            connection.sendCommand((byte) 0, (byte) 7);
        }

        public void requestSourceState(){
            connection.sendCommand((byte) 0, (byte) 24);
        }

        public void requestPowerState(){
            connection.sendCommand((byte) 0, (byte) 34);
        }

        public void requestSystemColor() {
            connection.sendCommand((byte) 0, (byte) 19);
        }

        public void setOffDelay(float delayTimeMinutes){
            // buildCommand is given the payload length, which matches the bytes appended after it:
            // 4 here, and 1 in setSource and setPowerState.
            List<Byte> packet = buildCommand((byte) 46, 4);

            // putFloat writes big-endian, the byte order case 48 reads back.
            packet.addAll(Bytes.asList(ByteBuffer.allocate(4).putFloat(delayTimeMinutes).array()));
            connection.send(packet);
        }
        public void setSource(int source) {

            Log.v(TAG, "Source Change: " + source);

            List<Byte> packet = buildCommand((byte) 23, 1);

            // The cast keeps the low 8 bits, so 300 would go out as 44.
            packet.add((byte) source);
            connection.send(packet);
        }
        public void setPowerState(int powerValue) {

            Log.v(TAG, "Power State: " + powerValue);

            List<Byte> packet = buildCommand((byte) 33, 1);

            packet.add((byte) powerValue);
            connection.send(packet);
        }

    }

    public class DeviceState
    {

        /**
         * Each getter and setter pair shares a plain string key; a key that differs between them
         * leaves the getter returning its default. Hashtable synchronises each single get and put.
         */
        private final Hashtable<String, Object> values = new Hashtable<>();

        public int getActiveSource()
        {
            // Getters return defaults until the matching reply has been handled: 0 for the source,
            // 10 for the battery, false for charging, "N/A" for the versions and 0 for the rest.
            return (Integer)values.getOrDefault("Active Source", 0);
        }

        public int getBatteryLevel()
        {
            return (Integer)values.getOrDefault("Battery Level", 10);
        }

        public boolean isCharging()
        {
            return (Boolean)values.getOrDefault("Charge Status", false);
        }

        public String getFirmwareVersion()
        {
            return (String)values.getOrDefault("Firmware Version", "N/A");
        }

        public String getHardwareRev()
        {
            return (String)values.getOrDefault("Hardware Rev", "N/A");
        }
        public float getOffDelayTime() {
            return (float) values.getOrDefault("Off Delay Time", 0.0f);
        }

        public int getPowerStatus() {
            return (int) values.getOrDefault("Power Status", 0);
        }

        public int getProductId() {
            return (int) values.getOrDefault("productId", 0);
        }

        public int getSystemColor() {
            return (int) values.getOrDefault("System Color", 0);
        }
        /**
         * The setters are package-private, so updates come from code in this package, such as
         * handleMessage.
         */
        void setActiveSource(int activeSource) {
            values.put("Active Source", activeSource);
        }

        void setBatteryLevel(int batteryLevel) {
            values.put("Battery Level", batteryLevel);
        }

        void setChargeStatus(boolean charging) {
            values.put("Charge Status", charging);
        }

        void setFirmwareVersion(String firmwareVersion) {
            values.put("Firmware Version", firmwareVersion);
        }

        void setHardwareRev(String hardwareRev) {
            values.put("Hardware Rev", hardwareRev);
        }

        void setOffDelayTime(float offDelayTime) {
            values.put("Off Delay Time", offDelayTime);
        }

        void setPowerStatus(int powerStatus) { values.put("Power Status", powerStatus); }

        void setProductId(int id) { values.put("productId", id); }

        void setSystemColor(int systemColor) { values.put("System Color", systemColor); }
    }

    /**
     * Wraps a byte; the constructor keeps only the low 8 bits, so 0x130 becomes 0x30 (48).
     */
    public static class ByteValue {
        public final byte value;
        ByteValue(int i) {
            value = (byte)i;
        }

    }

}
