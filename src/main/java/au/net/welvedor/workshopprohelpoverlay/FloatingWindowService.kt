package au.net.welvedor.workshopprohelpoverlay

import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.net.toUri

/**
 * This is the class that handles the creation, updating, behaviour, and instructions of the help overlay.
 */
class FloatingWindowService : Service() {
    private val TAG = "FloatingWindow" // Class name for debugging

    private lateinit var windowManager: WindowManager // The window manager that handles updates and adding/removing from screen

    private lateinit var floatWindowLayoutParam: WindowManager.LayoutParams // Parameters of the help overlay instance e.g. gravity and position
    private lateinit var floatView: ViewGroup // The instance of the help overlay that gets added to the view

    private lateinit var totalLayout: LinearLayout   // This is the root layout of the help overlay

    private lateinit var btnBack: ImageButton       // Button within the layout that is pressed to go back to previous step or menu
    private lateinit var btnClose: ImageButton      // Button within the layout that is pressed to close the help overlay
    private lateinit var btnInstructions: Button    // Button within the layout that is pressed for the majority of functions
    private lateinit var txtVersion: TextView       // Text box that displays the version of the help overlay

    // This is the all of the different option "buttons" that can be used when the menu is displayed
    private val floatingOptionList: MutableList<floatingOption> = mutableListOf()

    // These are the lists of instructions via the class instructionDetails which also store they coordinates of the help overlay
    private val licenseRenewalInstructionList: MutableList<instructionDetails> = mutableListOf()
    private val licenseActivationInstructionList: MutableList<instructionDetails> = mutableListOf()
    private val calibrationInstructionList: MutableList<instructionDetails> = mutableListOf()
    private val updateInstructionList: MutableList<instructionDetails> = mutableListOf()

    /**
     * While a step is shown this is a valid index into currentInstructions. It briefly reaches -1
     * or size while leaving the guide.
     */
    private var instructionCounter: Int = 0 // Current instruction point

    /**
     * Assigned one of the four lists by reference, so this points at that list rather than a copy.
     */
    private var currentInstructions: MutableList<instructionDetails> = mutableListOf() // Pointer to the currently in use instructions

    /**
     * Every floatingOption holds this same object, not a copy. Updating it in the initial post and
     * while dragging is how the options learn the overlay position.
     */
    private val tempCoord: floatCoord = floatCoord() // Temporary storage for various coordinates in the program

    /**
     * UNKNOWN is the idle state showing "Tap for Help". The main button opens the options from it.
     */
    private var status: OverlayState = OverlayState.UNKNOWN

    /**
     *  Describes the different possible states the help overlay can have
     */
    enum class OverlayState
    {
        OPTIONS,
        INSTRUCTIONS,
        CLOSING,
        UNKNOWN,
    }

    /**
     * Class that provides an easy way of storing coordinates
     */
    inner class floatCoord() {
        private var x: Int = 0
        private var y: Int = 0

        /**
         * Updates coordinates
         */
        fun updateCoord(newX: Int, newY: Int)
        {
            x = newX
            y = newY
        }

        fun getX() : Int
        {
            return x
        }

        fun getY() : Int
        {
            return y
        }
    }

    /**
     * This handles each of the instructions that the help menu can have
     */
    inner class instructionDetails(xPos: Int, yPos: Int, updatePosition: Boolean, instructionText: String, instructionFunc: (() -> Unit)?) {
        var coordinates: floatCoord = floatCoord()
            private set
        val instructionText = instructionText
        val updatePosition = updatePosition
        /**
         * Run when the step is reached by a forward tap, not when it is reached by going back.
         */
        val instructionFunc = instructionFunc // This is but a pointer to a function, that can be called

        init {
            coordinates.updateCoord(xPos, yPos)
        }

        fun getInstruction() : String
        {
            return instructionText
        }

        fun getUpdatePos() : Boolean
        {
            return updatePosition
        }

        /**
         * This performs the instruction's assigned function
         */
        fun performFunction()
        {
            instructionFunc?.invoke()
        }
    }

    /**
     * This handles each of the possible options that can be selected if the menu is open
     *
     * Initialises and places the options relative to the main floating window
     */
    inner class floatingOption(inflater: LayoutInflater, windowManager: WindowManager, coord: floatCoord, val yMod: Int, optionText: String, optionFunc: () -> Unit) { // yMod is the position of the option relative to the header
        /**
         * Inflated with no parent because each option is added as its own top-level window.
         */
        var floatOption: ViewGroup = inflater.inflate(R.layout.floating_option_layout, null) as ViewGroup // The instance of the floating option that gets added to the view
        var floatOptionLayoutParam: WindowManager.LayoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ) // The parameters of the help option e.g. gravity and position
            private set
        var btnOption: Button      // Button within the layout that is pressed to execute the option
            private set

        init {
            // With top-left gravity, x and y are plain pixel offsets from the screen's top-left
            // corner.
            floatOptionLayoutParam.gravity = Gravity.TOP or Gravity.LEFT // These two are used to make the position updates much easier
            floatOptionLayoutParam.x = coord.getX() // Default x position to the same as the help overlay
            // Before layout the height is unknown, so yMod is added as raw pixels here. The post
            // below replaces it once the option has a height.
            floatOptionLayoutParam.y = coord.getY() + yMod // Default y position to the same as the main float window, but offset by the yMod parameter

            btnOption = floatOption.findViewById(R.id.btnOption)
            btnOption.text = optionText

            // Set the button's on click listener to the provided lambda function
            btnOption.setOnClickListener {
                optionFunc.invoke()
            }

            // Set the child to instantly get the same positioning as the help overlay, which can be accomplished by checking the overlay windows position and checking where the middle of the screen is
            floatOption.post {
                // Options go on whichever side has more room. The threshold is the x at which the
                // overlay would be centred. For example, with a 1920 px wide screen and a 400 px
                // overlay it is 960 - 200 = 760, so an overlay at x = 800 gets its options on the
                // left.
                if (coord.getX() > (resources.displayMetrics.widthPixels / 2) - (floatView.width / 2))
                {
                    floatOptionLayoutParam.x = coord.getX() - floatOption.width - 10
                    // yMod is the option's index in floatingOptionList, so the options stack one
                    // option-height apart. With 120 px tall options they sit at overlay y + 0, +
                    // 120 and + 240.
                    floatOptionLayoutParam.y = coord.getY() + floatOption.height * yMod
                } else
                {
                    floatOptionLayoutParam.x = coord.getX() + floatView.width + 10
                    floatOptionLayoutParam.y = coord.getY() + floatOption.height * yMod
                }

                windowManager.updateViewLayout(floatOption, floatOptionLayoutParam)
            }
        }

        /**
         * Updates the position of the help option, using its height and yMod to ensure they do not overlap
         */
        fun updatePos(windowX: Int, windowY: Int, windowManager: WindowManager)
        {
            floatOptionLayoutParam.x = windowX
            floatOptionLayoutParam.y = windowY + floatOption.height * yMod

            windowManager.updateViewLayout(floatOption, floatOptionLayoutParam)
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null // Binding is not supported
    }

    override fun onCreate() {
        super.onCreate()

        // The instructions are added to the menu here, and provide: the starting position of the help overlay, if it needs to updates its position, the instructions text, and a lambda function to call after pressing the next instruction button
        licenseRenewalInstructionList.add(instructionDetails(0,0,false,
            "1. Tap here to open Workshop Manager App.", null))
        licenseRenewalInstructionList.add(instructionDetails(700,40,true,
            "2. Wait for the Workshop Manager App to finish loading.\n\nIf you are not on the latest version, tap the prompt to install it. Once you are on the latest version, tap here to continue.", { OpenOrRestartApp("au.net.welvedor.workshopmanager") }))
        licenseRenewalInstructionList.add(instructionDetails(130,650,true,
            "3. Tap Purchase License, then tap here to continue.", null))
        licenseRenewalInstructionList.add(instructionDetails(1370,200,true,
            "4. Verify your details, then tap Next, then tap here to continue.", null))
        licenseRenewalInstructionList.add(instructionDetails(1370,200,true,
            "5. Select the appropriate license for your app(s), then tap Next, then tap here to continue.\n\nAll apps besides the AutoBrake Pro require the serial number of the associated device to be entered.", null))
        licenseRenewalInstructionList.add(instructionDetails(1370,200,true,
            "6. Enter your credit card details, then tap Complete Payment, then tap here to continue.\n\nIf you encounter an issue with your payment, please check the message on the popup for details on how to continue.", null))

        licenseActivationInstructionList.add(instructionDetails(0,0,false,
            "1. Tap here to open Workshop Manager App.", null))
        licenseActivationInstructionList.add(instructionDetails(1370,200,true,
            "2. Wait for the Workshop Manager App to finish loading.\n\nYour free 12-month license must be activated before any Acme apps can be used. Please proceed through the following prompts until you reach the “Initial Verification” screen, then tap here to continue.", { OpenOrRestartApp("au.net.welvedor.workshopmanager") }))
        licenseActivationInstructionList.add(instructionDetails(1370,200,true,
            "3. Tap the “Check Connection” button. Your tablet’s serial number will be displayed. Ensure it is correct, then press “Yes”, then tap here to continue.", null))
        licenseActivationInstructionList.add(instructionDetails(1370,200,true,
            "4. Select the license for the app your wish to use, the press “Activate”. You will be provided with a free 12-month license for its usage. Tap here to continue once done.\n\nAll apps besides the BrakePro require the serial number of the associated device to be entered.", null))
        licenseActivationInstructionList.add(instructionDetails(1370,200,true,
            "5. Tap “OK” on the prompt, then tap here to continue.", null))
        licenseActivationInstructionList.add(instructionDetails(1370,200,true,
            "6. Tap “Start”, then tap here to continue.", null))
        licenseActivationInstructionList.add(instructionDetails(1370,200,true,
            "7. You will be asked to enter warranty details. Once they have been entered, tap “Submit”, then tap here to continue.", null))
        licenseActivationInstructionList.add(instructionDetails(1370,200,true,
            "8. A code has been sent to the email that was entered. Please enter the code and tap “Submit”. After this is done, you will be see the Workshop Manager main screen, tap here to close the help overlay.", null))

        calibrationInstructionList.add(instructionDetails(0,0,false,
            "1 .Tap here to open BrakePro App.", null))
        calibrationInstructionList.add(instructionDetails(1130,450,true,
            "2. If you are in NSW, the tablet will need to be sent to Acme Products for calibration.\r\n\r\nOtherwise, tap on Settings, then tap here to continue.", { OpenOrRestartApp("au.net.welvedor.brakepro") }))
        calibrationInstructionList.add(instructionDetails(910,180,true,
            "3. Tap on Calibration, then on Calibrate, then tap here to close the help overlay. Follow the instructions in the app to complete calibration.", null))

        updateInstructionList.add(instructionDetails(0,0,false,
            "1. Tap here to open Acme website.", null))
        updateInstructionList.add(instructionDetails(590,480,true,
            "2. Scroll down to find download links to the right. Tap on the link for the app you wish to update, then tap here to continue.", { OpenWebpage("https://www.vendor.example/product/workshop-pro-10/")} ))
        updateInstructionList.add(instructionDetails(0,0,false,
            "3. Tap on the three dots in the top right of the screen, then tap on Downloads. If you do not see the three dots, scroll up slightly. Wait for the download to complete, then tap here to continue", null))
        updateInstructionList.add(instructionDetails(20,380,true,
            "4. Tap on the latest downloaded file to install it.\r\n\r\nPermissions may be required for installation. A new pop up will appear to guide you through the process.\r\n\r\nAfter the update is installed, tap here to close the help overlay.", null))

        // Set up the initial floating window
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        floatView = inflater.inflate(R.layout.floating_window_layout, null) as ViewGroup
        floatWindowLayoutParam = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        // TYPE_APPLICATION_OVERLAY draws above other apps and needs the draw-over-other-apps
        // permission. FLAG_NOT_FOCUSABLE keeps key input with the app underneath and lets touches
        // outside the overlay reach it.
        floatWindowLayoutParam.gravity = Gravity.TOP or Gravity.LEFT // In order to set the position at will, the gravity of the layout needs to be set to the top left
        floatWindowLayoutParam.x = 0
        floatWindowLayoutParam.y = 0

        // Get references to all the relevant components of the help overlay
        btnBack          = floatView.findViewById(R.id.btnBack)
        btnClose         = floatView.findViewById(R.id.btnClose)
        btnInstructions  = floatView.findViewById(R.id.btnInstructions)
        txtVersion       = floatView.findViewById(R.id.txtVersion)

        txtVersion.text = "v1.00.00" // Version of the help overlay shown to the user

        totalLayout = floatView.findViewById(R.id.layWindow)

        floatView.post { // We can't adjust the window's layout parameters until it's actually been drawn, so again we do this here, and we offset the window to a little bit away from the edge of the screen because that's nicer
            // The default position is 1/24 of the width and 1/8 of the height in from the
            // top-left. On 1920 x 1200 that is (80, 150).
            floatWindowLayoutParam.x = resources.displayMetrics.widthPixels / 24
            floatWindowLayoutParam.y = resources.displayMetrics.heightPixels / 8

            windowManager.updateViewLayout(floatView, floatWindowLayoutParam)

            tempCoord.updateCoord(floatWindowLayoutParam.x, floatWindowLayoutParam.y) // This is a bit redundant, but tempCoord is used everywhere, rather than checking the direct windows position everytime
        }

        windowManager.addView(floatView, floatWindowLayoutParam)

        // Add the floatingOptions to the help overlay, using a list to stay flexible with multiple options
        floatingOptionList.add(floatingOption(inflater, windowManager, tempCoord, floatingOptionList.size, "Help with License Renewal", ::LicenseRenewalHelpStart))
        floatingOptionList.add(floatingOption(inflater, windowManager, tempCoord, floatingOptionList.size, "Help with Calibration", ::CalibrationHelpStart))
        floatingOptionList.add(floatingOption(inflater, windowManager, tempCoord, floatingOptionList.size, "Help with Updating Apps", ::UpdatesHelpStart))

        setupFloatingWindowMovement() // Get the help overlay ready for the user to drag it around

        // Set up things considered outside of temp coord, we don't to save every coord change every time the user moves to the closing screen, we only need it once when they actually have selected to close it
        var savedX = 0
        var savedY = 0
        var savedText = ""
        var savedStatus: OverlayState = OverlayState.UNKNOWN

        /** The close button just moves the app to the center of the screen, and immediately updates is as being in the closing state of the window, and provides further instructions to closing the window.
         */
        btnClose.setOnClickListener onClose@ {
            // Option panels are separate windows, so they must be removed from the window manager
            // before the overlay moves to the centre. Otherwise they would stay behind on screen.
            if (status == OverlayState.OPTIONS) {
                for (option in floatingOptionList)
                {
                    windowManager.removeView(option.floatOption)
                }
            } else if (status == OverlayState.CLOSING) {
                stopSelf()
                windowManager.removeView(floatView)
                return@onClose
            }

            savedX = floatWindowLayoutParam.x
            savedY = floatWindowLayoutParam.y
            savedText = btnInstructions.text.toString()
            savedStatus = status

            // Centres the overlay. For example, on 1920 x 1200 with a 400 x 300 overlay it lands
            // at (760, 450).
            floatWindowLayoutParam.x = (resources.displayMetrics.widthPixels / 2) - (floatView.width / 2)
            floatWindowLayoutParam.y = (resources.displayMetrics.heightPixels / 2) - (floatView.height / 2)

            btnInstructions.text = "Close Workshop Pro Help Overlay?\n\nTap here to close.\nTap back button to cancel."

            windowManager.updateViewLayout(floatView, floatWindowLayoutParam)

            status = OverlayState.CLOSING
        }

        /**
         * The back button takes you back to the previous instruction, or if you're on the instruction with the closing code, it takes you back to the previous screen
         */
        btnBack.setOnClickListener {
            when (status) {
                OverlayState.OPTIONS -> {

                    for (option in floatingOptionList) {
                        windowManager.removeView(option.floatOption)
                    }

                    btnInstructions.text = "Tap for Help"

                    status = OverlayState.UNKNOWN
                }

                OverlayState.INSTRUCTIONS -> {

                    // Going back from the first step leaves the counter at -1. That returns to the
                    // option menu at the default position instead of indexing the list.
                    instructionCounter--

                    if (instructionCounter < 0)
                    {
                        floatWindowLayoutParam.x = resources.displayMetrics.widthPixels / 24
                        floatWindowLayoutParam.y = resources.displayMetrics.heightPixels / 8

                        windowManager.updateViewLayout(floatView, floatWindowLayoutParam)

                        ShowOptions()
                    } else {
                        // false stops a step's function from running again on the way back, so
                        // stepping back does not reopen an app.
                        UpdateInstruction(instructionCounter, false)
                    }
                }

                OverlayState.CLOSING -> {
                    floatWindowLayoutParam.x = savedX
                    floatWindowLayoutParam.y = savedY

                    btnInstructions.text = savedText

                    windowManager.updateViewLayout(floatView, floatWindowLayoutParam)

                    status = savedStatus

                    // The close tap removed the option windows, so restoring OPTIONS has to add
                    // them back as well.
                    if (status == OverlayState.OPTIONS)
                    {
                        ShowOptions()
                    }

                    savedX = 0
                    savedY = 0
                    savedText = ""
                    savedStatus = OverlayState.UNKNOWN
                }

                else -> {

                }
            }
        }

        /**
         * The main button does literally all of the hear work, and can be considered the main board between the different instructions and states of the overlay
         */
        btnInstructions.setOnClickListener {
            when (status) {
                OverlayState.UNKNOWN -> {

                    ShowOptions()
                }

                OverlayState.OPTIONS -> {

                    for (option in floatingOptionList) {
                        windowManager.removeView(option.floatOption)
                    }

                    btnInstructions.text = "Tap for Help"

                    status = OverlayState.UNKNOWN
                }

                OverlayState.INSTRUCTIONS -> {

                    instructionCounter++

                    if (instructionCounter > currentInstructions.size - 1) // -1 for the array counter to begin at 0
                    {
                        btnInstructions.text = "Tap for Help"
                        floatWindowLayoutParam.x = resources.displayMetrics.widthPixels / 24
                        floatWindowLayoutParam.y = resources.displayMetrics.heightPixels / 8

                        windowManager.updateViewLayout(floatView, floatWindowLayoutParam)

                        status = OverlayState.UNKNOWN
                    } else {
                        // true runs the reached step's function. For example, moving from step 1
                        // to step 2 of the licence guides opens the Workshop Manager app.
                        UpdateInstruction(instructionCounter, true)
                    }
                }

                OverlayState.CLOSING -> {
                    stopSelf()
                    windowManager.removeView(floatView)
                }


            }
        }
    }

    fun LicenseRenewalHelpStart() {
        getIsActivated()

        // A stored expiry means a licence already exists, so the renewal steps apply. No expiry,
        // or no readable provider, selects the activation steps.
        if (getIsActivated())
        {
            currentInstructions = licenseRenewalInstructionList
        } else
        {
            currentInstructions = licenseActivationInstructionList
        }

        BeginInstructions()
    }

    fun CalibrationHelpStart() {
        currentInstructions = calibrationInstructionList

        BeginInstructions()
    }

    fun UpdatesHelpStart() {
        currentInstructions = updateInstructionList

        BeginInstructions()
    }

    private fun ManualsOpen() {
        btnInstructions.text = "Manuals."
    }

    private fun ShowOptions() {
        for (option in floatingOptionList) {
            // addView fails for a view that is already attached. Every path out of OPTIONS removes
            // these windows, so this must only run when they are off screen.
            windowManager.addView(option.floatOption, option.floatOptionLayoutParam)
        }

        // The initial option position must be updated first, otherwise the modifier being applied to the height of the second floating view causes it to appear directly ontop of the first one, so the initial view must always already be on the screen to correctly update the other option views
        if (floatWindowLayoutParam.x > (resources.displayMetrics.widthPixels / 2) - (floatView.width / 2))
        {
            for (option in floatingOptionList) {

                option.updatePos(
                    floatWindowLayoutParam.x - option.floatOption.width - 10,
                    floatWindowLayoutParam.y,
                    windowManager
                )
            }

        } else
        {
            for (option in floatingOptionList) {

                option.updatePos(
                    floatWindowLayoutParam.x + floatView.width + 10,
                    floatWindowLayoutParam.y,
                    windowManager
                )
            }
        }

        btnInstructions.text = "Tap to Hide Options" // Make the button into the close button to get away from the options view

        status = OverlayState.OPTIONS
    }

    private fun BeginInstructions() {
        instructionCounter = 0
        // With an empty list no step is shown, but the status still becomes INSTRUCTIONS. The next
        // main-button tap then goes past the end (1 > -1) and returns to idle.
        if (currentInstructions.size > 0)
        {
            UpdateInstruction(instructionCounter, true)
        } else
        {
            btnInstructions.text = "Tap for Help"
        }

        // These methods run from the option buttons, which are on screen at that moment, so their
        // windows are removed as the guide starts.
        for (option in floatingOptionList) {
            windowManager.removeView(option.floatOption)
        }

        status = OverlayState.INSTRUCTIONS
    }

    private fun UpdateInstruction(instructionCount: Int, doFunction: Boolean)
    {
        btnInstructions.text = currentInstructions[instructionCount].getInstruction()

        // Steps created with updatePosition false leave the overlay wherever it currently is.
        if (currentInstructions[instructionCount].getUpdatePos() == true)
        {
            // Step coordinates are screen pixels from the top-left corner, used as given whatever
            // the screen size.
            floatWindowLayoutParam.x = currentInstructions[instructionCount].coordinates.getX()
            floatWindowLayoutParam.y = currentInstructions[instructionCount].coordinates.getY()
        }

        windowManager.updateViewLayout(floatView, floatWindowLayoutParam)

        if (doFunction == true)
        {
            currentInstructions[instructionCount].performFunction()
        }
    }

    private fun OpenOrRestartApp(packageName: String)
    {
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        if (intent != null) {
            // makeRestartActivityTask clears any existing task of that app, so it opens fresh at
            // its launch screen. If the package is not installed, nothing happens.
            startActivity(Intent.makeRestartActivityTask(intent.component))
        }
    }

    private fun OpenWebpage(address: String)
    {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(address)
            // A service has no activity task of its own, so starting an activity from it needs
            // NEW_TASK.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }

    /**
     * Reads key/value rows from the Workshop Manager content provider. It returns true only when a
     * "brakeProExpiry" row exists with a value other than the string "NULL". A missing provider, a
     * null cursor or no matching row gives false.
     */
    @SuppressLint("Range")
    private fun getIsActivated(): Boolean {
        // Content URI used to query the provider from the main app (WorkshopManager)
        val uri =
            "content://au.net.welvedor.workshopmanager.brakeProExpiry/brakeProExpiry".toUri()

        // Query the provider for its key/value rows
        val cursor =
            contentResolver.query(uri, null, null, null, null)

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // getColumnIndexOrThrow throws if the provider's rows have no "key" or "value"
                // column.
                val key: String = cursor.getString(cursor.getColumnIndexOrThrow("key"))
                val value: String = cursor.getString(cursor.getColumnIndexOrThrow("value"))


                if (key == "brakeProExpiry") {
                    // The cursor is closed on each return path: here before the early return, and
                    // after the loop otherwise.
                    cursor.close()

                    // An expiry of "NULL" means no license has been activated yet
                    if (value == "NULL") {
                        return false

                    } else {
                        return true

                    }
                }
            }
            cursor.close()
        }

        return false
    }

    /**
     * Sets up the entire allowed area and contraints for the help overlay to move around on the device screen
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupFloatingWindowMovement() {
        var initialX = 0.0
        var initialY = 0.0
        var initialTouchX = 0.0
        var initialTouchY = 0.0
        var doDrag = false

        // This ensures the view is laid out before trying to get the size of the view
        floatView.viewTreeObserver.addOnPreDrawListener {
            doDrag = true

            true
        }

        // Set touch listener along with their pre defined movement code for the help overlay view
        floatView.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {

                    initialX = floatWindowLayoutParam.x.toDouble()
                    initialY = floatWindowLayoutParam.y.toDouble()
                    initialTouchX = event.rawX.toDouble()
                    initialTouchY = event.rawY.toDouble()
                }

                MotionEvent.ACTION_MOVE -> {

                    // Moves are applied at most once per drawn frame. The pre-draw listener sets
                    // doDrag, and a handled move clears it, so extra ACTION_MOVE events between
                    // frames are dropped rather than queued.
                    if (doDrag == true) {

                        // The new position is the window's position at touch-down plus the
                        // finger's movement. Raw coordinates are screen-based, so moving the
                        // window does not shift them.
                        floatWindowLayoutParam.x = (initialX + (event.rawX - initialTouchX)).toInt()
                        floatWindowLayoutParam.y = (initialY + (event.rawY - initialTouchY)).toInt()

                        // Clamps the whole overlay on screen. With a 1920 px screen and a 400 px
                        // wide overlay, x stays within 0..1520.
                        if (floatWindowLayoutParam.x > resources.displayMetrics.widthPixels - floatView.width)
                        {
                            floatWindowLayoutParam.x = resources.displayMetrics.widthPixels - floatView.width
                        } else if (floatWindowLayoutParam.x < 0)
                        {
                            floatWindowLayoutParam.x = 0
                        }

                        if (floatWindowLayoutParam.y > resources.displayMetrics.heightPixels - floatView.height)
                        {
                            floatWindowLayoutParam.y = resources.displayMetrics.heightPixels - floatView.height
                        } else if (floatWindowLayoutParam.y < 0)
                        {
                            floatWindowLayoutParam.y = 0
                        }

                        // Options only exist on screen in OPTIONS, so only then do they follow the
                        // overlay as it is dragged.
                        if (status == OverlayState.OPTIONS) {

                            if (floatWindowLayoutParam.x > (resources.displayMetrics.widthPixels / 2) - (floatView.width / 2))
                            {
                                for (option in floatingOptionList) {

                                    option.updatePos(
                                        floatWindowLayoutParam.x - option.floatOption.width - 10,
                                        floatWindowLayoutParam.y,
                                        windowManager
                                    )

                                }

                            } else
                            {
                                for (option in floatingOptionList) {

                                    option.updatePos(
                                        floatWindowLayoutParam.x + floatView.width + 10,
                                        floatWindowLayoutParam.y,
                                        windowManager
                                    )
                                }
                            }
                        }

                        // Keeps the shared coordinate in step with the drag so option placement
                        // uses the latest position.
                        tempCoord.updateCoord(floatWindowLayoutParam.x, floatWindowLayoutParam.y)

                        windowManager.updateViewLayout(floatView, floatWindowLayoutParam)

                        doDrag = false
                    }
                }
            }
            // Returning false leaves every event unconsumed, so the view's own touch handling
            // still runs after this listener.
            return@setOnTouchListener false
        }
    }

    /**
     * Removes the help overlay and any shown options from the screen
     */
    override fun onDestroy() {
        super.onDestroy()
        // removeView throws for a view that is no longer attached, as after the close path, which
        // removes the overlay itself. The catch keeps that from escaping onDestroy.
        try {
            windowManager.removeView(floatView)

            // Option windows are attached only in OPTIONS. Removing them in any other state would
            // throw.
            if (status == OverlayState.OPTIONS) {
                for (option in floatingOptionList) {
                    windowManager.removeView(option.floatOption)
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
