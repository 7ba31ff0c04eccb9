/*
 * Transfer-time operations: ask the user about overwriting, read or set the override flags, and
 * send skip or start signals or read messages.
 */
package me.kacper.barszczewski.pcac;

import java.io.IOException;

interface TransferConnection
{
	void askForOverride(String name);

	void askForOverrideW(String name);

	void skipFile() throws IOException;

	boolean shouldAskForOverride();

	boolean shouldOverride();

	void setShouldOverride(boolean shouldOverride);

	void startTransfer() throws IOException;

	String readM() throws IOException;
}
