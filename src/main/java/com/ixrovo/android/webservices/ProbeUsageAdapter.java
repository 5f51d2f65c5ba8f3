/*
 * Converts probe usage records to and from a JSON object with the keys HandleSN, ProbeSN and
 * DateOfUsage. write always emits ProbeSN and DateOfUsage, using "NA" for nulls, and emits
 * HandleSN only when it has text. read takes the keys in any order, skips unknown ones and leaves
 * absent ones null.
 */
package com.ixrovo.android.webservices;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.ixrovo.android.webservices.cmn.ProbeUsageData;

import java.io.IOException;

public final class ProbeUsageAdapter extends TypeAdapter<ProbeUsageData> {

    @Override
    public void write(JsonWriter out, ProbeUsageData value) throws IOException {
        out.beginObject();
        // Null and empty handle serials both drop the key, so an empty string never reaches the
        // JSON.
        if (value.getHandleSerial() != null && !value.getHandleSerial().equals("")) {
            out.name("HandleSN");
            out.value(value.getHandleSerial());
        }
        if (value.getProbeSerial() != null) {
            out.name("ProbeSN");
            out.value(value.getProbeSerial());
        } else {
            out.name("ProbeSN");
            out.value("NA");
        }
        // DateOfUsage is written as the stored string unchanged; no date parsing or formatting
        // happens here.
        if (value.getTimestamp() != null) {
            out.name("DateOfUsage");
            out.value(value.getTimestamp());
        } else {
            out.name("DateOfUsage");
            out.value("NA");
        }
        out.endObject();
    }

    @Override
    public ProbeUsageData read(JsonReader in) throws IOException {
        String handleSerial = null;
        String timestamp = null;
        String probeSerial = null;

        in.beginObject();
        while (in.hasNext()) {
            switch (in.nextName()) {
                case "ProbeSN":
                    probeSerial = in.nextString();
                    break;
                case "HandleSN":
                    handleSerial = in.nextString();
                    break;
                case "DateOfUsage":
                    timestamp = in.nextString();
                    break;
                default:
                    in.skipValue();
                    break;
            }
        }
        in.endObject();

        return new ProbeUsageData(probeSerial, handleSerial, timestamp);
    }
}
