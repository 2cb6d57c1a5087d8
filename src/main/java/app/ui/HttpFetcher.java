/*
 * Singleton fetch source that makes a plain HTTP GET and returns the body as text. fetch turns off
 * caching and sets fixed timeouts. Any status of 400 or above, or any IOException, becomes a
 * failure Result; otherwise the stream goes to readStream. The stream is closed whenever it was
 * opened.
 */
package app.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

enum HttpFetcher implements FetchSource {
    instance;

    /**
     * Reads UTF-8 characters in chunks of up to 256 and stops once 1024 or more have been read, so
     * long bodies are cut short. Four full chunks return exactly 1024 characters, and the most it
     * can return is 1023 + 256 = 1279. End of stream also ends the loop.
     */
    private String readStream(InputStream inputStream) throws IOException {
        Reader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        int _totalBytesRead = 0;
        char[] charBuff = new char[256];
        StringBuilder contentBuff = new StringBuilder();
        int result;

        while ((result = inputStreamReader.read(charBuff, 0, 256)) > 0) {
            _totalBytesRead += result;
            contentBuff.append(charBuff, 0, result);
            if (_totalBytesRead < 1024) {
                continue;
            } else {
                return contentBuff.toString();
            }
        }

        return contentBuff.toString();
    }

    @Override
    public Result<String> fetch(String endpoint) {
        InputStream inputStream = null;
        HttpURLConnection connection = null;

        Result<String> contentResult;

        try {
            URL url = new URL(endpoint);
            connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();

            // This check runs before getInputStream, which throws for error statuses. Returning
            // here skips the catch, and the finally block then has no stream to close.
            if (connection.getResponseCode() >= 400) {
                return Result.failure();
            }

            inputStream = connection.getInputStream();
            contentResult = Result.success(readStream(inputStream));
            return contentResult;
        } catch (IOException fetchError) {
            contentResult = Result.failure();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException streamCloseError) {
                }
            }
        }

        return contentResult;
    }
}
