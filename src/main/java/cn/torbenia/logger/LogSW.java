/*
 * Holds one write queue per log level; null leaves that level off.
 */
package cn.torbenia.logger;

public class LogSW {
	NoteQueue errorQ = null;
	NoteQueue debugQ = null;
	NoteQueue infoQ = null;
	NoteQueue warnQ = null;
}
