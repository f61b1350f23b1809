package com.velledex.managementconsole;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Where an override of the configuration (a YAML file) is read from: by default the URL the push
 * command names.
 */
public class OdbOverride {

    public byte[] read(String path) throws IOException {
        try (InputStream in = new URL(path).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        }
    }
}
