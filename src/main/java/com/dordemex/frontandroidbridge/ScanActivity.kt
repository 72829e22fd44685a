/*
 * Scans a QR code with the back camera and reports its text as a local broadcast. When camera
 * permission is already held, onCreate starts the camera at once. Otherwise onResume asks for the
 * permission, and onRequestPermissionsResult either starts the camera or finishes. startCamera
 * binds a preview and an image analyzer to this activity's lifecycle. The analyzer runs on one
 * background thread and posts each result to the main thread, where lectura_correcta lets only the
 * first result be broadcast.
 */
package com.dordemex.frontandroidbridge

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.common.util.concurrent.ListenableFuture
import com.dordemex.frontandroidbridge.databinding.ActivityScanBinding

import java.util.concurrent.Executors

/**
 * This request code is passed to requestPermissions in onResume and checked again in
 * onRequestPermissionsResult, which ignores any other code.
 */
private const val REQUEST_CODE_PERMISSIONS = 25

private val REQUIRED_PERMISSIONS = arrayOf(android.Manifest.permission.CAMERA)


class ScanActivity : AppCompatActivity() {

    private lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
    private lateinit var binding: ActivityScanBinding
    // This single thread runs every analyzer call in order and is shut down in onDestroy.
    private val cameraExecutor = Executors.newSingleThreadExecutor()
    // The flag is read and written only in lifecycle callbacks and in previewView.post blocks, all
    // of which run on the main thread.
    private var lectura_correcta: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("ScanActivity", "activity onCreate")
        super.onCreate(savedInstanceState)

        binding = ActivityScanBinding.inflate(layoutInflater)
        setContentView(binding.root)

        cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        if (allPermissionsGranted()) {
            cameraProvider()
        }
    }

    override fun onResume() {
        Log.d("ScanActivity", "activity onResume")
        super.onResume()
        // While the permission is missing, the request is made again on every resume, not only the
        // first.
        if (!allPermissionsGranted()) {
            ActivityCompat.requestPermissions(
                this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS
            )
        }
    }

    private fun cameraProvider() {
        // The listener runs on the main executor once the provider future has completed, so get
        // returns without blocking.
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            startCamera(cameraProvider)
        }, ContextCompat.getMainExecutor(this))
    }

    override fun onStop() {
        super.onStop()

        // After a scan, finish leads here with lectura_correcta true, so nothing more is sent.
        // Without a scan, the action goes out with no SCAN_RESULT extra and the activity finishes.
        if (!lectura_correcta) {
            val resultIntent = Intent("com.dordemex.frontandroidbridge.SCAN_ACTION")
            Log.d("QRCodeAnalyzer", "Stop activity")
            LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent)
            finish()
        }
    }

    private fun startCamera(cameraProvider: ProcessCameraProvider) {
        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()

        val preview = Preview.Builder().build()

        // QR Code Scanner
        val imageAnalysis = ImageAnalysis.Builder().setBackpressureStrategy(
            ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST
        ).build().also {
            it.setAnalyzer(
                cameraExecutor,
                QrCodeAnalyzer { qrResult ->
                    Log.d("QRCodeAnalyzer", "result: $qrResult")
                    // The analyzer runs on cameraExecutor. Posting to the view moves the flag
                    // check, the broadcast and finish onto the main thread.
                    binding.previewView.post {
                        // Only the first posted result is sent; later frames may post more.
                        if (lectura_correcta) return@post
                        lectura_correcta = true

                        val resultIntent = Intent("com.dordemex.frontandroidbridge.SCAN_ACTION")
                        Log.d("QRCodeAnalyzer", "Barcode scanned: ${qrResult.text}")
                        resultIntent.putExtra("com.dordemex.frontandroidbridge.SCAN_RESULT", qrResult.text)

                        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent)
                        finish()
                    }
                }
            )
        }

        // Unbind preview and analyzer use cases before rebinding
        cameraProvider.unbindAll()

        // Bind preview and analyzer use cases to camera
        cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis)

        // Connect preview use case to the PreviewView
        val viewFinder: PreviewView = binding.previewView
        preview.setSurfaceProvider(viewFinder.surfaceProvider)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Shutting down the executor ends the analyzer thread, which would otherwise outlive the
        // activity.
        cameraExecutor.shutdown()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        Log.d("ScanActivity", "onRequestPermissionsResult")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionsGranted()) {
                cameraProvider()
            } else {
                Toast.makeText(this, "Permissions not granted by the user.", Toast.LENGTH_SHORT)
                    .show()
                // Finishing here also reaches onStop with lectura_correcta false, so the
                // SCAN_ACTION broadcast without a result is still sent.
                finish()
            }
        }
    }

    private fun allPermissionsGranted(): Boolean {
        // all over this one-entry array is true only when CAMERA is granted.
        return REQUIRED_PERMISSIONS.all {
            ContextCompat.checkSelfPermission(
                baseContext, it
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("ScanActivity", "onActivityResult")
        super.onActivityResult(requestCode, resultCode, data)
    }
}
