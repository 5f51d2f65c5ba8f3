package com.ixrovo.android.webservices;

import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.ixrovo.android.Environment;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Server dates are strings in Environment.SERVER_DATE_FORMAT, in the device's local time. A new
 * formatter is made per call because SimpleDateFormat is not thread safe.
 */
public final class CustomDateAdapter extends TypeAdapter<Date> {

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(new SimpleDateFormat(Environment.SERVER_DATE_FORMAT).format(value));
        }
    }

    /**
     * A text that does not fit the format fails the whole response instead of giving a null date.
     */
    @Override
    public Date read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String date = in.nextString();
        try {
            return new SimpleDateFormat(Environment.SERVER_DATE_FORMAT).parse(date);
        } catch (ParseException e) {
            throw new JsonParseException("Unparseable date: " + date, e);
        }
    }
}
