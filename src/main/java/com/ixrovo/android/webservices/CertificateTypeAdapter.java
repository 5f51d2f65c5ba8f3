/*
 * Converts a calibration certificate request to and from a JSON object with the keys Email,
 * HandleSN, LanguagePreference and ProbeSN, filling gaps with fixed defaults. write always emits
 * Email, LanguagePreference and ProbeSN, and emits HandleSN only when it has text. read accepts
 * the keys in any order, ignores unknown ones, and builds the request through its four-argument
 * constructor.
 */
package com.ixrovo.android.webservices;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.ixrovo.android.webservices.cmn.CalibrationCertificateRequest;

import java.io.IOException;

public final class CertificateTypeAdapter extends TypeAdapter<CalibrationCertificateRequest> {

    @Override
    public void write(JsonWriter out, CalibrationCertificateRequest value) throws IOException {
        out.beginObject();
        // A null email is sent as the literal "NA" rather than left out, so the key is always
        // present; read does not turn "NA" back into null.
        if (value.getEmail() != null) {
            out.name("Email");
            out.value(value.getEmail());
        } else {
            out.name("Email");
            out.value("NA");
        }

        // HandleSN is the only key write can leave out, and it does so for both null and the empty
        // string.
        if (value.getHandleSerialNumber() != null && !value.getHandleSerialNumber().equals("")) {
            out.name("HandleSN");
            out.value(value.getHandleSerialNumber());
        }

        // A code of 0, the int default, is replaced by 1033, the same default read uses when the
        // key is missing.
        if (value.getLanguageCode() != 0) {
            out.name("LanguagePreference");
            out.value(value.getLanguageCode());
        } else {
            out.name("LanguagePreference");
            out.value(1033);
        }
        if (value.getProbeSerialNumber() != null) {
            out.name("ProbeSN");
            out.value(value.getProbeSerialNumber());
        } else {
            out.name("ProbeSN");
            out.value("NA");
        }
        out.endObject();
    }

    @Override
    public CalibrationCertificateRequest read(JsonReader in) throws IOException {
        String handleSerial = null;
        String email = null;
        String probeSerial = null;
        // Starts at 1033 so a payload without LanguagePreference ends up with the value write
        // sends for code 0.
        int languageCode = 1033;

        in.beginObject();
        while (in.hasNext()) {
            switch (in.nextName()) {
                case "Email":
                    email = in.nextString();
                    break;
                case "HandleSN":
                    handleSerial = in.nextString();
                    break;
                case "LanguagePreference":
                    languageCode = in.nextInt();
                    break;
                case "ProbeSN":
                    probeSerial = in.nextString();
                    break;
                // Unknown keys are consumed with skipValue so the reader stays positioned on the
                // next name.
                default:
                    in.skipValue();
                    break;
            }
        }
        in.endObject();

        return new CalibrationCertificateRequest(probeSerial, handleSerial, email, languageCode);
    }
}
