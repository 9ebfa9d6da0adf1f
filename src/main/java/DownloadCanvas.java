/*
 * Fetches the text body of an HTTP GET on a background thread while showing the splash image and a
 * progress bar, then hands the text to the MIDlet. setRequest stores the URL and mode, the next
 * paint starts a worker thread running run, and run reports progress through setStatus, which
 * repaints synchronously. The field worker names the current download; a thread that finds it is
 * no longer equal to worker stops at its next check, and only the current worker flags its result.
 * The following paint passes the collected text to handleDownload on the paint thread and drops
 * the worker reference.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class DownloadCanvas
        extends Canvas
        implements Runnable {

    MIDlet midlet;

    /**
     * The thread whose result counts; run and closeQuietly compare the current thread with it, so
     * assigning a new thread here makes any earlier one abandon its work at its next check.
     */
    Thread worker;

    int phase = 0;
    int progressTotal;
    int progressStep = 1;

    String statusText = "подготовка";
    /**
     * Written by the worker and read by paint once resultReady is set; it stays null when reading
     * failed before the buffer was converted.
     */
    String downloadedData;
    String url;
    int screenWidth;
    int screenHeight;
    boolean needsStart;
    boolean resultReady = false;
    boolean fastMode;

    public DownloadCanvas(MIDlet midlet) {
        needsStart = true;
        screenWidth = getWidth();
        screenHeight = getHeight();
        this.midlet = midlet;
    }

    /**
     * With autoStart set, the next paint starts a new worker. A result that was never handed on
     * (the worker ended while another screen was shown) is dropped.
     */
    public void setRequest(String requestUrl, boolean autoStart, boolean fast) {
        resultReady = false;
        url = requestUrl;
        needsStart = autoStart;
        fastMode = fast;
    }

    /**
     * Blocks the calling worker until the new progress is painted, since serviceRepaints waits for
     * the pending paint to finish.
     */
    public void setStatus(String status, int progress) {
        statusText = status;
        progressStep = progress;
        repaint();
        serviceRepaints();
    }

    protected void paint(Graphics graphics) {

        if (needsStart) {
            needsStart = false;
            worker = new Thread(this);
            worker.start();
        }
        if (resultReady) {
            resultReady = false;

            if (downloadedData != null) {
                ((ClimateControl) midlet).handleDownload(downloadedData);
            }
            System.gc();
            worker = null;
        }
        graphics.setColor(0, 0, 255);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(SplashCanvas.splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        ScreenRenderer.drawProgressBar(graphics, 0, screenHeight - 13, screenWidth - 1, screenHeight - 1, progressTotal, progressStep, true, statusText);
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == ForecastCanvas.keyCodeFor("exit")) { cancel(); }
    }

    public void cancel() {
        ((ClimateControl) midlet).showErrorScreen("Загрузка отменена");
    }

    void closeQuietly(HttpConnection connection, InputStream stream) {
        Thread thread = Thread.currentThread();
        try {
            if (stream != null) { stream.close(); }
        } catch (IOException e) {
            if (thread == worker) { reportError(e); }
        }

        try {
            if (connection != null) { connection.close(); }
        } catch (IOException e) {
            if (thread == worker) { reportError(e); }
        }
    }

    void reportError(Throwable error) {
        ((ClimateControl) midlet).showError(error);
    }


    public void run() {
        InputStream stream = null;
        HttpConnection connection = null;
        setStatus("подготовка", 2);
        Thread thread = Thread.currentThread();
        downloadedData = null;

        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.GET);
            if (thread != worker) { return; }
            setStatus("соединение", 3);
            if (connection != null) { stream = connection.openInputStream(); }
            if (thread != worker) { return; }
            setStatus("установлено", 4);
            if (thread != worker) { return; }
            StringBuffer buffer = new StringBuffer(270);
            // In fast mode the bar advances one step per byte; otherwise it advances one step
            // every 17 bytes, so 34 bytes move step from 5 to 7.
            int stepInterval = fastMode ? 1 : 17;
            int maxLength = 270;
            int position = 0;
            int counter = 0;
            int step = 5;
            setStatus("загрузка", step);

            int read;
            while ((read = stream.read()) != -1) {
                // Control characters, including line breaks, and the space itself are all stored
                // as a space.
                if (read <= 32) { read = 32; }

                ++counter;
                if (counter == stepInterval) {
                    ++step;
                    setStatus("загрузка", step);
                    counter = 0;
                }
                buffer.append((char) read);
                // Reading stops once 270 characters are held; the error screen is shown and the
                // partial text is still kept as the result.
                if (buffer.length() >= maxLength) {
                    reportError(null);
                    cancel();
                    break;
                }
            }
            downloadedData = buffer.toString();
            if (thread != worker) { return; }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (thread == worker) { reportError(e); }
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
        } finally {
            closeQuietly(connection, stream);
            // Set on every exit path of the current worker, so the next paint completes the
            // handoff; a worker replaced by a newer request leaves the newer one's result alone.
            if (thread == worker) { resultReady = true; }
            repaint();
        }
    }

}
