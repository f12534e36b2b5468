/*
 * Adapts commons-io Tailer events to an UpgradeCallback: lines go to accept, a missing file to
 * start, rotation to finish and errors to fail. The Tailer passes itself in through init, which
 * lets handle stop tailing once the callback rejects a line.
 */
package com.zenmetor.ubiquitous;

import com.zenmetor.ubiquitous.appliance.UpgradeCallback;

import org.apache.commons.io.input.Tailer;
import org.apache.commons.io.input.TailerListener;

class FileTailListener implements TailerListener {
	final UpgradeCallback listener;
	Tailer tailer;

	FileTailListener(UpgradeCallback listener) {
		this.listener = listener;
	}

	@Override
	public void init(Tailer tailer) {
		this.tailer = tailer;
	}

	@Override
	public void fileNotFound() {
		listener.start();
	}

	@Override
	public void fileRotated() {
		listener.finish();
	}

	@Override
	public void handle(String line) {
		if (!listener.accept(line) && tailer != null) {
			tailer.stop();
		}
	}

	@Override
	public void handle(Exception ex) {
		listener.fail(ex);
	}

}
