/*
 * Runs one contactless card write when the activity starts and reports the outcome as a local
 * broadcast. onCreate builds a CardHelper, takes its card reader and searches the RF slot. On the
 * first onCardInfo, the MESSAGE and NUMBER_BYTES extras go to CardHelper.grabar, and the helper's
 * value is then broadcast. The lectura_correcta flag tells onStop whether that broadcast has
 * already been sent.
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

class WriteActivity : AppCompatActivity() {

    private var mCardHelper: CardHelper? = null
    private var mCardReader: CardReader? = null
    private var mMifareCardManager: MifareCardManager? = null
    private var lectura_correcta: Boolean = false
    private var value: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mCardHelper = CardHelper(this)
        mCardReader = mCardHelper?.getCardReader()
        mMifareCardManager = mCardHelper?.getMifareCardManager()

        val data = intent.getStringExtra("MESSAGE")
        val number_bytes = intent.getStringExtra("NUMBER_BYTES")

        // A missing extra arrives as the text "null", because toString on a null String? returns
        // that, so write never gets null.
        write(data.toString(), number_bytes.toString())
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStop() {
        super.onStop()
       // A stop before onCardInfo ends the search and sends the action without a result extra,
       // which marks the write as not done.
       if (!lectura_correcta) {
            mCardReader?.stopSearch()
            val resultIntent = Intent("com.dordemex.frontandroidbridge.WRITENFC_ACTION")
            Log.d("Write", "Stop activity")
            LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent)
        }

        // This runs on every stop, so the write is abandoned once the activity leaves the screen.
        // The stop that follows the finish in onCardInfo finds lectura_correcta true and sends
        // nothing more.
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun write(text_to_write:String, number_of_bytes:String) {
        val slotTypes: MutableList<CardSlotType> = mutableListOf<CardSlotType>()
        slotTypes.add(CardSlotType.RF)
        // Only the RF slot is searched, and 60 is passed to searchCard as its second argument.
        mCardReader?.searchCard(slotTypes, 60, object : OnCardInfoListener {
            override fun onCardDetected() {}

            override fun onCardInfo(retCode: Int, cardInfo: CardInfoEntity) {

                mCardHelper?.grabar(retCode, cardInfo, text_to_write, number_of_bytes)

                val value = mCardHelper?.getValue()
                // The flag is set before finish so that the onStop which follows does not also
                // send the broadcast that has no result.
                lectura_correcta = true

                val resultIntent = Intent("com.dordemex.frontandroidbridge.WRITENFC_ACTION")
                Log.d("NFC Card", "Tarjeta grabada: $value")
                resultIntent.putExtra("com.dordemex.frontandroidbridge.WRITENFC_RESULT", value)
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(resultIntent)

                finish()
            }

            override fun onSwipeIncorrect() {}

            override fun onMultipleCards() {}
        })
    }
}
