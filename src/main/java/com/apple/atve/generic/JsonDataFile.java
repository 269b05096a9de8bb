/*
 * Writes a string to, and reads it back from, a named file in the app's private files directory;
 * each write replaces any earlier content.
 */
package com.apple.atve.generic;

import android.content.Context;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class JsonDataFile {
    private static final String TAG = "JsonDataFile";

    public void writeJsonToFile(Context context, String data, String filename) throws IOException {
        File file = new File(context.getFilesDir(), filename);

        // 第2引数にtrueを渡すと追記モードとなる
        FileWriter fileWriter = new FileWriter(file);

        // 指定したファイルにデータを書き込む
        BufferedWriter bw = new BufferedWriter(fileWriter);
        // Content is written as given, with no newline added.
        bw.write(data);
        bw.close();
        Log.d(TAG, "Wrote HomeScreen data to the file: " + context.getFilesDir() + "/" + filename);
    }

    /**
     * Reads line by line and appends "\n" after every line, so "{}" stored without a final newline
     * comes back as "{}\n", and "\r\n" endings become "\n". A missing file throws from FileReader.
     */
    public String readJsonFromFile(Context context, String filename) throws IOException {
        File file = new File(context.getFilesDir(), filename);

        FileReader fileReader = new FileReader(file);

        BufferedReader br = new BufferedReader(fileReader);
        StringBuilder sb = new StringBuilder();
        String line = br.readLine();
        while (line != null) {
            sb.append(line).append("\n");
            line = br.readLine();
        }

        br.close();

        String data = sb.toString();
        // An empty file yields an empty string, which is logged but still returned.
        if(data.isEmpty()) {
            Log.e(TAG, "Empty data read from the file: "  + context.getFilesDir() + "/" + filename);
        }
        return data;
    }
}
