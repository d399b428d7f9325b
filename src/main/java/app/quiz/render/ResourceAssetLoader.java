/*
 * Supplies quiz data from the app's resources. hasResource checks for a drawable of the given
 * name, while readResource reads a raw resource, looked up by name without its extension, into a
 * byte array, or returns null when it cannot.
 */
package app.quiz.render;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import app.quiz.QuizDataSource;

public class ResourceAssetLoader implements QuizDataSource {

    private Context context;

    private static final String logTag = "w2.q";

    public ResourceAssetLoader(Context context) {
        super();
        this.context = context;
    }

    /**
     * True when a drawable, not a raw resource, has this name; getIdentifier returns 0 when none
     * does.
     */
    @Override
    public boolean hasResource(String resourceName) {
        return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName()) != 0;
    }

    @Override
    public byte[] readResource(String resourceName) {
        byte[] buf = null;
        Resources resources = context.getResources();
        // Resource names have no extension, so "questions.json" is looked up as "questions"; a
        // name whose only dot is at index 0 is kept whole.
        int dotIndex = resourceName.lastIndexOf(".");
        if(dotIndex > 0) {
            resourceName = resourceName.substring(0, dotIndex);
        }
        try {
            ByteArrayOutputStream outs = new ByteArrayOutputStream();
            int id = resources.getIdentifier(resourceName, "raw", context.getPackageName());
            // A missing resource becomes an IOException so it shares the same logging and null
            // result as a read failure.
            if(id==0) {
                throw new IOException("Can't find resource " + resourceName);
            }
            BufferedInputStream stream = new BufferedInputStream(resources.openRawResource(id), 1024);
            try {
                int ch;
                do {
                    // Copies one byte at a time through a 1 KB buffer until read returns -1.
                    ch = stream.read();
                    if(ch >= 0) {
                        outs.write(ch);
                    }
                } while(ch >= 0);
            } finally {
                // Both streams are closed even when reading fails.
                stream.close();
                outs.close();
            }
            buf = outs.toByteArray();
        } catch (IOException e) {
            // Every failure ends here and returns null, so callers must handle a null result.
            Logger.error(logTag, "Error loading file: " + resourceName);
        }
        return buf;
    }

}
