/*
 * Checks the Bytes buffer's write and read round trips and how it grows for multi-byte text, and
 * SLList's access by name and by index.
 */
package cn.torbenia.kits.structures;

import static org.junit.Assert.*;

import org.junit.Test;

public class StructuresTest
{
	@Test
	public void bytesWritesAndReadsBackValuesStringsAndArrays()
	{
		Bytes b = new Bytes();
		b.write8bit((byte) 0x7F);
		b.write16bit((short) 0x1234);
		b.write16Bit((short) 0x1234);
		b.write32bit(0x11223344);
		b.write32Bit(0x11223344);
		b.writeBytes(new byte[] { 9, 8 });
		b.writeString("AB");
		assertEquals(0x7F, b.ReadByte());
		assertEquals(0x1234, b.Read16bits());
		assertEquals(0x1234, b.Read16Bits());
		assertEquals(0x11223344, b.Read32bits());
		assertEquals(0x11223344, b.Read32Bits());
		assertArrayEquals(new byte[] { 9, 8 }, b.ReadByteArray(2));
		assertEquals("AB", b.ReadString(2));
		// Every write was read back in the same order, leaving nothing unread.
		assertEquals(0, b.remainLength());
	}

	@Test
	public void bytesMakeRoomForTextByItsBytesNotItsCharacters() throws Exception
	{
		// 3 bytes are left: room for the 2 characters, not for their 6 bytes
		String text = "\u4e2d\u6587";
		for (int way = 0; way < 3; way++) {
			Bytes b = new Bytes();
			// 5117 bytes leave 3 free, and each way then writes the two characters as 6 UTF-8
			// bytes.
			b.writeBytes(new byte[5117]);
			if (way == 0)
				b.writeString(text);
			else if (way == 1)
				b.writeString("%s", text);
			else
				b.writeStringBuffer("%s", "UTF-8", text);
			// Rewinds to the start of the text and reads to the end, which must be all 6 bytes.
			b.setOffset(5117);
			assertEquals(way + "", text, new String(b.ReadByteArray(), "UTF-8"));
		}
	}

	@Test
	public void namedListAddsGetsAndRemovesByNameAndIndex() throws Exception
	{
		SLList<String> list = new SLList<String>();
		assertNull(list.remove("none"));
		list.addToTail("b", "B");
		list.addToHead("a", "A");
		list.addToTail("C");
		list.addToHead("Z");
		try {
			// A name already in the list is refused with StructException.
			list.addToTail("a", "again");
			fail();
		} catch (StructException expected) {
		}
		assertEquals(4, list.size());
		assertEquals("B", list.get("b"));
		// The order is now Z, A, B, C, so index 1 is A; after B goes, index 2 is C.
		assertEquals("A", list.get(1));
		assertEquals("B", list.remove("b"));
		assertNull(list.remove("b"));
		assertEquals("C", list.remove(2));
		assertEquals("Z", list.removeHead());
		assertEquals("A", list.removeTail());
		assertTrue(list.isEmpty());
	}
}
