/*
 * Checks that FlagParcel, CodeFlagParcel and PendingIntentParcel read back through their CREATORs
 * with the values they were written with. It also checks that a hand-built frame holding an
 * unknown field still reads correctly. roundTrip puts a marker int after each value, so a reader
 * that stops short of or beyond the frame's end fails the check.
 */
package app.parcel

import android.app.PendingIntent
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import app.serialization.ParcelWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ParcelsTest {
  private fun <T> roundTrip(value: Parcelable, creator: Parcelable.Creator<T>): T {
    val parcel = Parcel.obtain()
    value.writeToParcel(parcel, 0)
    // 99 marks where the frame must end.
    parcel.writeInt(99)
    parcel.setDataPosition(0)
    val read = creator.createFromParcel(parcel)
    // The frame ends where the next value begins.
    assertEquals(99, parcel.readInt())
    parcel.recycle()
    return read
  }

  @Test
  fun parcelsReadBackEqual() {
    val flag = roundTrip(FlagParcel(7, true), FlagParcel.CREATOR)
    assertEquals(7 to true, flag.code to flag.flag)
    val codeFlag = roundTrip(CodeFlagParcel(-3, true), CodeFlagParcel.CREATOR)
    assertEquals(-3 to true, codeFlag.code to codeFlag.flag)
    val app = RuntimeEnvironment.getApplication()
    val intent = PendingIntent.getActivity(app, 5, Intent("x"), PendingIntent.FLAG_IMMUTABLE)
    assertEquals(intent, roundTrip(PendingIntentParcel(intent), PendingIntentParcel.CREATOR).pendingIntent)
    // newArray must give an array of the real class for this cast to hold.
    assertTrue(FlagParcel.CREATOR.newArray(2) is Array<FlagParcel>)
  }

  @Test
  fun unknownFieldsAreSkipped() {
    val parcel = Parcel.obtain()
    // The frame's content is field 2 = 11, an unknown field 9 holding a long, and then field 1 =
    // 1.
    val start = ParcelWriter.beginHeader(20293, parcel)
    ParcelWriter.writeHeader(parcel, 2, 4)
    parcel.writeInt(11)
    // Field 9 declares 8 bytes, which the reader has to skip by size.
    ParcelWriter.writeHeader(parcel, 9, 8)
    parcel.writeLong(-1L)
    ParcelWriter.writeHeader(parcel, 1, 4)
    parcel.writeInt(1)
    ParcelWriter.finishHeader(start, parcel)
    parcel.setDataPosition(0)
    val read = FlagParcel.CREATOR.createFromParcel(parcel)
    // Field 2 becomes the code and field 1 the flag, whatever order they come in.
    assertEquals(11 to true, read.code to read.flag)
    parcel.recycle()
  }
}
