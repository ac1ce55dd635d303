/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a card entry - an entry grid shown as cards.
 */
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
}
