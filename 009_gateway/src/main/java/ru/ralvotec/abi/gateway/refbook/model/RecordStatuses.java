/*
 * Defines single-bit status flags, each a distinct power of two, so they combine with OR and are
 * tested with AND, as Record does; for example, INSERTED | MODIFIED is 0x6. The private
 * constructor prevents instantiation.
 */
package ru.ralvotec.abi.gateway.refbook.model;

public class RecordStatuses {
	public static final int UNMODIFIED = 0x1;
	public static final int INSERTED = 0x2;
	public static final int MODIFIED = 0x4;
	public static final int DELETED = 0x8;
	public static final int FETCHED = 0x10;
	public static final int GROUPED = 0x20;
	public static final int HIDDEN = 0x40;
	public static final int COLLAPSED = 0x80;
	public static final int RECEIVED = 0x100;
	public static final int RESET = 0x200;
	public static final int FILTER = 0x400;
	public static final int UPDATE = 0x800;

	private RecordStatuses() {

	}
}
