package com.velledex.cacheengine.vpn;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.IOException;

/**
 * The tunnel's readiness check: waits up to POLL_TIMEOUT_MS for the descriptor to have a packet to
 * read, so the packet loop can test its running flag between waits.
 */
final class VPNHelper {

	private static final int POLL_TIMEOUT_MS = 100;

	private VPNHelper() {
	}

	/**
	 * Returns a positive value when a packet can be read, 0 when none came in time, and -1 when
	 * the descriptor cannot be polled.
	 */
	static int isReadable(int fd) {
		try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.fromFd(fd)) {
			StructPollfd pollfd = new StructPollfd();
			pollfd.fd = descriptor.getFileDescriptor();
			pollfd.events = (short) OsConstants.POLLIN;
			return Os.poll(new StructPollfd[] { pollfd }, POLL_TIMEOUT_MS);
		} catch (IOException | ErrnoException ex) {
			return -1;
		}
	}
}
