/*
 * Runs one contactless card read when the activity starts and reports it as a local broadcast.
 * onCreate builds a CardHelper and takes its card reader. It then searches the RF slot using the
 * byte count from the NUMBER_BYTES extra. The first onCardInfo passes the card to CardHelper.leer
 * and broadcasts the helper's value. The lectura_correcta flag tells onStop whether that broadcast
 * has already gone out.
 */
package com.dordemex.frontandroidbridge

import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.dordemex.frontandroidbridge.card.CardHelper
import com.ralbevio.sdk.cm5.deviceLibrary.CardReader.CardInfoEntity
import com.ralbevio.sdk.cm5.deviceLibrary.CardReader.CardReader
import com.ralbevio.sdk.cm5.deviceLibrary.CardReader.CardSlotType
import com.ralbevio.sdk.cm5.deviceLibrary.CardReader.MifareCardManager
import com.ralbevio.sdk.cm5.deviceLibrary.CardReader.OnCardInfoListener

class ReadActivity : AppCompatActivity() {

    private var mCardHelper: CardHelper? = null
    private var mCardReader: CardReader? = null
    private var mMifareCardManager: MifareCardManager? = null
    private var value: String? = null
    private var lectura_correcta: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mCardHelper = CardHelper(this)
        mCardReader = mCardHelper?.getCardReader()
        mMifareCardManager = mCardHelper?.getMifareCardManager()

        val number_bytes = intent.getStringExtra("NUMBER_BYTES")

        // A missing extra is null, and toString on a null String? returns the text "null", so read
        // always gets a non-null string.
        read(number_bytes.toString())
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStop() {
        super.onStop()

        // A stop before onCardInfo ends the search and sends the action without a result extra, so
        // receivers can tell a cancelled read from a completed one.
        if (!lectura_correcta) {
            mCardReader?.stopSearch()
            val resultIntent = Intent("com.dordemex.frontandroidbridge.READNFC_ACTION")
            Log.d("Read", "Stop activity")
            LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent)
        }

        // This runs on every stop, so the read is dropped once the activity leaves the screen.
        // After a card is read, the finish in onCardInfo leads here with lectura_correcta true, so
        // no second broadcast is sent.
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun read(number_of_bytes:String) {

        val slotTypes: MutableList<CardSlotType> = mutableListOf<CardSlotType>()
        slotTypes.add(CardSlotType.RF)
        // Only the RF slot is searched, and 18 * 1000 (18000) is passed to searchCard as its
        // second argument.
        mCardReader?.searchCard(slotTypes, 18 * 1000, object : OnCardInfoListener {
            override fun onCardDetected() {}

            override fun onCardInfo(retCode: Int, cardInfo: CardInfoEntity) {
                mCardHelper?.leer(retCode, cardInfo,number_of_bytes)

                val value = mCardHelper?.getValue()
                // The flag is set before finish so that the onStop which follows skips the cancel
                // broadcast that has no result.
                lectura_correcta = true

                val resultIntent = Intent("com.dordemex.frontandroidbridge.READNFC_ACTION")
                Log.d("NFC Card", "Tarjeta Leída: $value")
                resultIntent.putExtra("com.dordemex.frontandroidbridge.READNFC_RESULT", value)
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(resultIntent)

                finish()
            }

            override fun onSwipeIncorrect() {}

            override fun onMultipleCards() {}
        })

    }

}
