/*
 * Shows a draggable floating button in its own application window on top of the host activity,
 * with a menu that opens configured links or the customer-service screen. The constructor inflates
 * the layout and adds itself to the WindowManager at (0, 150). It then wires the listeners and
 * schedules hideAllDelayed, so the view starts hidden until showFloatButtonDelayed is called.
 * Dragging edits one WindowManager.LayoutParams object captured by the touch listener, and
 * releasing snaps x back to the left edge. Tapping the small button swaps it for the menu and big
 * button, and removeFromWindow detaches the window.
 */
package com.draviza.sdk.draviza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.draviza.sdk.R;
import com.draviza.sdk.api.model.SDKConfig;
import com.draviza.sdk.customerservice.MAPICustomerServiceActivity;

public class FloatWindowView extends RelativeLayout {

    private final String TAG = FloatWindowView.class.getSimpleName();
    private View contentView;
    private ImageView floatButton;
    private ImageView bigFloatButton;
    private RelativeLayout menuLayout;
    private View cancelButton;
    private View customerServiceBtn;
    private View fbFansBtn;
    private View bhUrlBtn;
    private View gameStrategyBtn;
    private Context context;
    private SDKConfig config;
    /**
     * 用于更新小悬浮球的位置
     */
    WindowManager windowManager;
    /**
     * Last raw touch position seen in ACTION_MOVE, compared with the next move to set isDragging.
     */
    private float lastRawX;
    private float lastRawY;
    /**
     * Window position and raw finger position recorded at ACTION_DOWN; every move offsets from
     * these rather than from the previous event, so integer rounding does not accumulate.
     */
    private int initialWindowX;
    private int initialWindowY;
    private float touchDownRawY;
    private float touchDownRawX;
    private boolean isDragging;

    public FloatWindowView(@NonNull Context context, SDKConfig config) {
        this(context, null, config);
    }

    public FloatWindowView(@NonNull Context context, @Nullable AttributeSet attrs, SDKConfig config) {
        super(context, attrs);
        this.context = context;
        this.config = config;
        // With a null config nothing is inflated or added to the window and every child view field
        // stays null, so the other methods must not be used on such an instance.
        if (config == null) {
            return;
        }
        // Inflating with attachToRoot true returns the root, this view itself, so contentView and
        // FloatWindowView.this are the same object used in updateViewLayout below.
        contentView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bbg_float_window_layout, this, true);
        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        menuLayout = findViewById(R.id.bbg_sdk_menu_layout);
        floatButton = findViewById(R.id.float_button);
        bigFloatButton = findViewById(R.id.big_float_button);
        cancelButton = findViewById(R.id.cancel_button);
        customerServiceBtn = findViewById(R.id.custome_service_btn);
        fbFansBtn = findViewById(R.id.fb_fans_btn);
        bhUrlBtn = findViewById(R.id.bh_url_btn);
        gameStrategyBtn = findViewById(R.id.game_strategy_btn);
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        // FLAG_NOT_FOCUSABLE keeps this window from taking key input focus, so keys stay with the
        // activity, and TRANSLUCENT lets transparent pixels of the button show what is behind.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With LEFT|TOP gravity, x and y are pixel offsets from the top-left corner; the button
        // starts at the left edge, 150 px down.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = 0;
        params.y = 150;
        windowManager.addView(FloatWindowView.this, params);
        floatButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // Capture the starting window and finger positions; MOVE computes the new
                        // position from these.
                        initialWindowX = params.x;
                        initialWindowY = params.y;
                        touchDownRawX = event.getRawX();
                        touchDownRawY = event.getRawY();
                        break;

                    case MotionEvent.ACTION_UP:
                        // Release always snaps x back to 0. If the button had been dragged right,
                        // returning true consumes the up event so the click listener does not fire
                        // and the menu stays closed; at x <= 0 the event falls through and a tap
                        // opens the menu.
                        if (params.x > 0) {
                            params.x = 0;
                            windowManager.updateViewLayout(contentView, params);
                            isDragging = false;
                            return true;
                        } else {
                            params.x = 0;
                            windowManager.updateViewLayout(contentView, params);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Counts as dragging only when both axes changed since the last move; a
                        // purely horizontal or vertical step sets it false.
                        if (Math.abs(lastRawX - event.getRawX()) > 0 && Math.abs(lastRawY - event.getRawY()) > 0) {
                            isDragging = true;
                        } else {
                            isDragging = false;
                        }

                        // Example: down at raw (100, 400) with the window at (0, 150), then a move
                        // to (130, 420) places the window at (30, 170).
                        params.x = initialWindowX + (int) (event.getRawX() - touchDownRawX);
                        params.y = initialWindowY + (int) (event.getRawY() - touchDownRawY);
                        windowManager.updateViewLayout(contentView, params);
                        lastRawX = event.getRawX();
                        lastRawY = event.getRawY();
                        break;
                }
                // Returning false lets the button's own touch handling run too, which is what
                // turns a short tap into the click handled below.
                return consumed;
            }
        });
        bigFloatButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseMenu();
            }
        });
        // Expands the menu: hides the small button and shows the menu plus the big button, whose
        // click calls collapseMenu.
        floatButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                floatButton.setVisibility(View.GONE);
                menuLayout.setVisibility(View.VISIBLE);
                bigFloatButton.setVisibility(View.VISIBLE);
            }
        });
        // Closes the menu and restores the small button, but leaves bigFloatButton as it is.
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                menuLayout.setVisibility(View.GONE);
                floatButton.setVisibility(View.VISIBLE);
            }
        });
        fbFansBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openFacebookFans();
            }
        });
        bhUrlBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openBhUrl();
            }
        });
        customerServiceBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides everything first and starts the customer-service activity 300 ms later on
                // the view's queue.
                menuLayout.setVisibility(View.GONE);
                floatButton.setVisibility(View.GONE);
                bigFloatButton.setVisibility(View.GONE);
                setVisibility(View.GONE);
                contentView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Passes the host's requested orientation as the "orientation" extra;
                        // context must be an Activity for this cast.
                        Intent intent = new Intent(context, MAPICustomerServiceActivity.class).putExtra("orientation", ((Activity)context).getRequestedOrientation());
                        context.startActivity(intent);
                    }
                }, 300);
            }
        });

        gameStrategyBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openGameManual();
            }
        });
        hideAllDelayed();
    }

    private void openGameManual() {
        Uri gameManualUri = Uri.parse(config.getGameManualUrl());
        context.startActivity(new Intent(Intent.ACTION_VIEW, gameManualUri));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Removes the window at once; the view must currently be added, which the constructor does
     * only with a non-null config.
     */
    public void removeFromWindow() {
        windowManager.removeViewImmediate(FloatWindowView.this);
    }

    /**
     * After 300 ms hides both buttons, the menu and the view itself; the constructor calls this,
     * so the window starts invisible.
     */
    public void hideAllDelayed() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                bigFloatButton.setVisibility(View.GONE);
                menuLayout.setVisibility(View.GONE);
                floatButton.setVisibility(View.GONE);
                setVisibility(View.GONE);
            }
        }, 300);
    }

    /**
     * Uses the app link when the Facebook package is installed and enabled, and the web link when
     * it is disabled or when getApplicationInfo throws NameNotFoundException because it is absent.
     */
    protected void openFacebookFans() {
        Uri uri = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            if (info.enabled) {
                uri = Uri.parse(config.getFbAppFansUrl());
            } else {
                // Facebook app disabled: fall back to the web page
                uri = Uri.parse(config.getFbWebFansUrl());
            }
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (PackageManager.NameNotFoundException e) {
            uri = Uri.parse(config.getFbWebFansUrl());
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    private void openBhUrl() {
        Uri bhmtUrl = Uri.parse(config.getBhmtUrl());
        context.startActivity(new Intent(Intent.ACTION_VIEW, bhmtUrl));
    }

    private void collapseMenu() {
        menuLayout.setVisibility(GONE);
        floatButton.setVisibility(VISIBLE);
    }

    /**
     * Reverses hideAllDelayed after 300 ms: the view and small button become visible with the menu
     * closed, while bigFloatButton keeps whatever visibility it had.
     */
    public void showFloatButtonDelayed() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                menuLayout.setVisibility(GONE);
                setVisibility(View.VISIBLE);
                floatButton.setVisibility(View.VISIBLE);
            }
        }, 300);
    }
}
