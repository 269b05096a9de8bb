/*
 * Reads and writes whole text files in the app's private files directory, always resolving the
 * given name against context.getFilesDir(). Reading rebuilds the content line by line; writing
 * replaces the file with the given string. I/O errors from either method reach the caller.
 */
package com.apple.atve.generic;

import android.content.Context;

import logging.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class DataFileStore {

    public String readFile(Context context, String fileName) throws IOException {

        File fileToRead = new File(context.getFilesDir(), fileName);

        FileReader fileReader = new FileReader(fileToRead);
        BufferedReader bufferedReader = new BufferedReader(fileReader);

        StringBuilder stringBuilder = new StringBuilder();
        String line = bufferedReader.readLine();
        while (line != null) {
            // readLine strips line terminators, so each line gets "\n" appended: a file holding
            // "a\r\nb" reads back as "a\nb\n".
            stringBuilder.append(line).append("\n");
            line = bufferedReader.readLine();
        }
        bufferedReader.close();

        String readString = stringBuilder.toString();

        // Only a zero-length file gives an empty result; a file holding one blank line reads as
        // "\n" and is not reported.
        if (readString.isEmpty()) {
            Logger.error("JsonDataFile", "Empty data read from the file: " + context.getFilesDir() + "/" + fileName);
        }

        return readString;
    }

    public void writeFile(Context context, String jsonToWrite, String fileName) throws IOException {

        File fileToWrite = new File(context.getFilesDir(), fileName);

        // FileWriter without an append flag creates the file or truncates an existing one, so the
        // write replaces any earlier content.
        FileWriter fileWriter = new FileWriter(fileToWrite);
        BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

        bufferedWriter.write(jsonToWrite);
        bufferedWriter.close();

        Logger.debug("JsonDataFile", "Wrote HomeScreen data to the file: " + context.getFilesDir() + "/" + fileName);
    }
}
