package cn.evbelor.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import cn.evbelor.api.Cura;
import cn.evbelor.api.SliceCallback;

/**
 * Stand-in for the maker's native slicer libCuraEngine, which can't be had here: a Robolectric
 * shadow of Cura that skips its loadLibrary and runs Debian's CuraEngine (package cura-engine)
 * with params as its arguments. Each stderr line "Progress:stage:current:total <tab>percent%"
 * goes to the callback; the G-code CuraEngine writes to stdout is returned.
 */
@Implements(Cura.class)
public class ShadowCura {
    private static final Pattern PROGRESS = Pattern.compile("Progress:([^:]+):(\\d+):(\\d+)\\s+([0-9.]+)%");

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static byte[] slice(String[] params, final SliceCallback callback) {
        List<String> command = new ArrayList<>();
        command.add("CuraEngine");
        command.addAll(Arrays.asList(params));
        try {
            final Process process = new ProcessBuilder(command).start();
            Thread progress = new Thread(() -> {
                try (BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                    String line;
                    while ((line = err.readLine()) != null) {
                        Matcher matcher = PROGRESS.matcher(line);
                        if (matcher.find() && callback != null) {
                            callback.onProgress(matcher.group(1), Integer.parseInt(matcher.group(2)),
                                    Integer.parseInt(matcher.group(3)), Float.parseFloat(matcher.group(4)));
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
            progress.start();
            byte[] gcode = process.getInputStream().readAllBytes();
            process.waitFor();
            progress.join();
            return gcode;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }
}
