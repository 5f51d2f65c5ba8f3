/*
 * Holds one probe measurement slot's setup: which measurement it shows, in which unit, and three
 * on/off flags. It converts between the probe's packed two-byte form and the app's codes. The
 * three-argument constructor splits a config byte: its low nibble is a model-specific measurement
 * index, mapped to an app constant, and its high nibble holds the flags. getBytes reverses this
 * with the inverse table and ORs the flags back in. Both lookups switch on the probe model, so the
 * model must be set before getBytes is called.
 */
package com.ixrovo.android.cmn;

import android.os.Parcel;
import android.os.Parcelable;

public class ProbeMeasurementUnit implements Parcelable{

    /**
     * Copied unchanged into the first byte of getBytes.
     */
    private byte unitCode;

    /**
     * Selects the lookup table in both directions; stays null after the two-argument constructor.
     */
    private String probeModel;
    /**
     * App-side measurement constant, not the probe's index; getBytes converts it back per model.
     */
    private byte measurementCode;


    /**
     * Flag bits all sit in the high nibble, leaving the low nibble of the config byte free for the
     * measurement index.
     */
    public static final byte FLAG_LCD_ON = (byte) 0x10;
    public static final byte FLAG_SEND_TO_APP_ON = (byte) 0x20;
    public static final byte FLAG_MANUAL_SAVE_TO_APP_ON = (byte) 0x40;
    /**
     * Holds only high-nibble bits when built from a config byte, and stays 0 with the two-argument
     * constructor.
     */
    private byte flag;


    /**
     * Leaves probeModel null and no flags set; getBytes needs a model, because switching on a null
     * String throws NullPointerException.
     */
    public ProbeMeasurementUnit(byte measurementCode, byte unitCode){
        this.measurementCode = measurementCode;
        this.unitCode = unitCode;
    }

    /**
     * Example: configByte 0x32 on a VT-A probe gives index 0x2, which maps to app constant 5, and
     * flag 0x30, so the LCD and send-to-app flags are on.
     */
    public ProbeMeasurementUnit(byte configByte, byte unitCode, String probeModel){
        this.unitCode = unitCode;
        // If no table reached for the model matches the index, measurementCode becomes -1.
        this.measurementCode = getAppConstantForMeasurementType((byte)(configByte & 0xF),probeModel);

        // Keeps only the flag bits, with the index bits zeroed, so getBytes can OR a freshly
        // looked-up index into them.
        this.flag = (byte)(configByte &0xF0);

        this.probeModel = probeModel;

    }

    /**
     * Maps the measurement index reported by the probe to the app's measurement constant.
     * An unmatched index falls through to the tables of the following models.
     */
    public static byte getAppConstantForMeasurementType(byte probeConstant, String probeModel){
        // A null model throws NullPointerException from the String switch, and an unknown model
        // returns -1. Example: "VTH-S" with 0x04 returns 8, the same app constant that AP800 gives
        // for 0x04.
        switch(probeModel){
            case "AP800":
                switch(probeConstant){
                    case 0x00:
                        return 4;
                    case 0x01:
                        return 5;
                    case 0x02:
                        return 10;
                    case 0x03:
                        return 9;
                    case 0x04:
                        return 8;
                    default:
                        break;
                }
            case "VTH-A":
            case "VTH-S":
                switch(probeConstant){
                    case 0x00:
                        return 1;
                    case 0x01:
                        return 2;
                    case 0x02:
                        return 3;
                    case 0x03:
                        return 5;
                    case 0x04:
                        return 8;
                    case 0x05:
                        return 6;
                    case 0x06:
                        return 7;
                }
            case "VT-A":
            case "VT-S":
                switch(probeConstant){
                    case 0x00:
                        return 1;
                    case 0x01:
                        return 2;
                    case 0x02:
                        return 5;
                    case 0x03:
                        return 8;
                    default:
                        break;
                }
            case "TH-S":
                switch(probeConstant){
                    case 0x00:
                        return 2;
                    case 0x01:
                        return 3;
                    case 0x02:
                        return 5;
                    case 0x03:
                        return 6;
                    case 0x04:
                        return 7;
                    default:
                        break;
                }

            default:
                break;

        }
        // Reached only when no table the model fell into matched the index.
        return -1;
    }

    /**
     * Maps the app's measurement constant back to the probe's measurement index.
     * An unmatched constant falls through to the tables of the following models.
     */
    public static byte getMeasurementTypePositionByModel(byte measurementCode, String probeModel){
        // Example: TH-S with 6 returns 0x03, and getAppConstantForMeasurementType(0x03, "TH-S")
        // gives 6 back, so the two tables round-trip for listed values.
        switch(probeModel){
            case "AP800":
                switch(measurementCode){
                    case 4:
                        return 0x00;
                    case 5:
                        return 0x01;
                    case 10:
                        return 0x02;
                    case 9:
                        return 0x03;
                    case 8:
                        return 0x04;
                    default:
                        break;
                }
            case "VTH-A":
            case "VTH-S":
                switch(measurementCode){
                    case 1:
                        return 0x00;
                    case 2:
                        return 0x01;
                    case 3:
                        return 0x02;
                    case 5:
                        return 0x03;
                    case 8:
                        return 0x04;
                    case 6:
                        return 0x05;
                    case 7:
                        return 0x06;
                }
            case "VT-A":
            case "VT-S":
                switch(measurementCode){
                    case 1:
                        return 0x00;
                    case 2:
                        return 0x01;
                    case 5:
                        return 0x02;
                    case 8:
                        return 0x03;
                    default:
                        break;
                }
            case "TH-S":
                switch(measurementCode){
                    case 2:
                        return 0x00;
                    case 3:
                        return 0x01;
                    case 5:
                        return 0x02;
                    case 6:
                        return 0x03;
                    case 7:
                        return 0x04;
                    default:
                        break;
                }

            default:
                break;

        }
        return -1;
    }

    /**
     * Reads the fields in the order writeToParcel writes them: unit, flag, measurement, model.
     * Changing one order without the other scrambles the fields.
     */
    protected ProbeMeasurementUnit(Parcel in) {
        unitCode = in.readByte();
        flag = in.readByte();
        measurementCode = in.readByte();
        probeModel = in.readString();
    }

    /**
     * Example: unit 0x01, flag 0x30, measurement 5 and model VT-A give {0x01, 0x32}, the config
     * byte the constructor example starts from. If the lookup returns -1, its byte form 0xFF sets
     * every bit of the second byte.
     */
    public byte[] getBytes(){
        byte[] bytes={unitCode,
                (byte)(flag|getMeasurementTypePositionByModel(measurementCode, probeModel))};
        return bytes;
    }

    public byte getUnitCode() {
        return unitCode;
    }

    public void setUnitCode(byte unitCode) {
        this.unitCode = unitCode;
    }

    /**
     * Accepts one constant at a time, widened from byte to int. A combined mask such as 0x30
     * matches no case and returns false even when both bits are set.
     */
    public boolean hasFlag(int flag){
        switch(flag){
            case FLAG_LCD_ON:
                return (this.flag & ProbeMeasurementUnit.FLAG_LCD_ON)!=0;
            case FLAG_SEND_TO_APP_ON:
                return (this.flag & ProbeMeasurementUnit.FLAG_SEND_TO_APP_ON)!=0;
            case FLAG_MANUAL_SAVE_TO_APP_ON:
                return (this.flag & ProbeMeasurementUnit.FLAG_MANUAL_SAVE_TO_APP_ON)!=0;
            default:
                return false;
        }
    }

    /**
     * Enabling ORs the given bits in and disabling clears them, leaving other bits as they were.
     * Any byte is accepted, including bits outside the three flags, and getBytes sends those too.
     */
    public void setFlag(byte flag, boolean enable){
        if(enable){
            this.flag|=flag;
        } else {
            this.flag&=~flag;
        }

    }

    public byte getMeasurementCode() {
        return measurementCode;
    }

    public void setMeasurementCode(byte code) {
        measurementCode = code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Must stay in the same order as the Parcel constructor reads.
        parcel.writeByte(unitCode);
        parcel.writeByte(flag);
        parcel.writeByte(measurementCode);
        parcel.writeString(probeModel);
    }

    /**
     * Android uses this to rebuild instances from a Parcel through the protected constructor.
     */
    public static final Creator<ProbeMeasurementUnit> CREATOR = new Creator<ProbeMeasurementUnit>() {
        @Override
        public ProbeMeasurementUnit createFromParcel(Parcel in) {
            return new ProbeMeasurementUnit(in);
        }

        @Override
        public ProbeMeasurementUnit[] newArray(int size) {
            return new ProbeMeasurementUnit[size];
        }
    };
}
