/*
 * Builds a dark, rounded dialog in code that asks for notification permission before background
 * automation or navigation, choosing its wording, buttons and extra controls from two flags. The
 * constructor assembles the whole view tree once; helpers produce gradient surfaces, text views
 * and buttons in density-scaled pixels. Both buttons first run the shared beforeAction hook, then
 * dismiss, then their own callback, so a checked "don't show again" box is reported before the
 * proceed action starts. The action row re-measures itself and switches between side-by-side and
 * stacked buttons when the labels would not fit.
 */
package com.bribetix.mobile.ts;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class AutomationNotificationDialog extends Dialog {
    /**
     * Set only in background-navigation mode, where it calls onSuppress if the checkbox is ticked;
     * null otherwise, so the click handler checks it before running it.
     */
    private Runnable beforeAction;
    private final float density;

    /**
     * Converts dp to pixels with rounding, e.g. density 2.75 turns dp(46) into round(126.5) = 127
     * px; density must be set before any call, which is why the constructor assigns it first.
     */
    private int dp(int value) {
        return Math.round(density * value);
    }

    AutomationNotificationDialog(Context context, boolean continueMode, boolean backgroundNavigation, Runnable proceedAction, Runnable onSuppress) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(0.68f);
        setCanceledOnTouchOutside(false);
        // In background-navigation mode back presses are ignored too, so the dialog closes through
        // a button, which always runs the checkbox hook.
        setCancelable(!backgroundNavigation);

        ScrollView scroll = new ScrollView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Forces an exact width of the smaller of 424 dp and the space offered, so the
                // card fills narrow screens but stops growing on wide ones even though its layout
                // params ask for wrap_content.
                int maximumWidth = dp(424);
                int availableWidth = View.MeasureSpec.getSize(widthMeasureSpec);
                super.onMeasure(View.MeasureSpec.makeMeasureSpec(Math.min(maximumWidth, availableWidth), View.MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        };
        scroll.setBackground(surface(0xff192829, 0xff0e191b, 0xffac8243, 15));
        // Clips scrolled content to the rounded outline of the gradient background so children
        // cannot paint over the corners.
        scroll.setClipToOutline(true);
        LinearLayout content = row();
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(20), dp(20), dp(18));
        scroll.addView(content);

        LinearLayout header = row();
        View icon = new Symbol(context, true);
        icon.setBackground(surface(0xff443522, 0xff2b241c, 0xff9a743d, 13));
        header.addView(icon, dp(46), dp(46));
        String title = backgroundNavigation
                ? PilotRouteService.tr("Navegação em segundo plano", "Background navigation", "Navegación en segundo plano")
                : PilotRouteService.tr("Automação em segundo plano", "Background automation", "Automatización en segundo plano");
        setTitle(title);
        TextView headline = text(title, 21, 0xfffff1cf);
        headline.setTypeface(Typeface.SERIF, Typeface.BOLD);
        headline.setPadding(dp(12), 0, 0, 0);
        headline.setIncludeFontPadding(false);
        header.addView(headline);
        content.addView(header);

        TextView message = text(backgroundNavigation
                ? PilotRouteService.tr("Para continuar a rota com o jogo minimizado ou a tela bloqueada, ative as notificações do BribeTix. Sem elas, mantenha o jogo aberto.", "Enable BribeTix notifications to keep your route running when the game is minimized or the screen is locked. Otherwise, keep the game open.", "Activa las notificaciones de BribeTix para seguir la ruta con el juego minimizado o la pantalla bloqueada. Si no las activas, mantén el juego abierto.")
                : PilotRouteService.tr("Ative as notificações para receber novidades do BribeTix e manter a automação com o jogo minimizado ou a tela bloqueada. Você pode silenciar só as novidades nos ajustes do Android.", "Enable notifications to get BribeTix news and keep automation running when the game is minimized or the screen is locked. You can mute just the news in Android settings.", "Activa las notificaciones para recibir novedades de BribeTix y mantener la automatización con el juego minimizado o la pantalla bloqueada. Puedes silenciar solo las novedades en los ajustes de Android."), 16, 0xffe2e9e7);
        message.setLineSpacing(dp(3), 1f);
        message.setPadding(0, dp(14), 0, dp(14));
        content.addView(message);

        if (backgroundNavigation) {
            CheckBox suppress = new CheckBox(context);
            suppress.setText(PilotRouteService.tr("Não mostrar novamente", "Don't show again", "No volver a mostrar"));
            suppress.setTextColor(0xfff1e7ca);
            suppress.setTextSize(15);
            suppress.setMinHeight(dp(48));
            suppress.setPadding(dp(8), dp(6), dp(8), dp(6));
            suppress.setButtonTintList(ColorStateList.valueOf(0xffffd47b));
            suppress.setBackground(surface(0xff213432, 0xff1a2b2b, 0xff40534b, 9));
            content.addView(suppress, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The lambda reads the checkbox state at click time, not at construction, so whatever
            // the user ticks last is what counts.
            beforeAction = () -> {
                if (suppress.isChecked()) onSuppress.run();
            };
        } else {
            LinearLayout hint = row();
            hint.setBackground(surface(0xff1b3832, 0xff18312e, 0xff31544b, 9));
            hint.setPadding(dp(12), dp(10), dp(12), dp(10));
            hint.addView(new Symbol(context, false), dp(23), dp(23));
            TextView hintLabel = text(PilotRouteService.tr("Pause pela notificação sem abrir o jogo.", "Pause from the notification without opening the game.", "Pausa desde la notificación sin abrir el juego."), 14, 0xffc3e9d9);
            hintLabel.setPadding(dp(10), 0, 0, 0);
            hint.addView(hintLabel);
            content.addView(hint);
        }

        Button later = action(PilotRouteService.tr("Agora não", "Not now", "Ahora no"), false, null);
        Button primary = action(continueMode
                ? PilotRouteService.tr("Continuar", "Continue", "Continuar")
                : PilotRouteService.tr("Abrir ajustes", "Open settings", "Abrir ajustes"), true, proceedAction);
        LinearLayout actions = new LinearLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Stacks when the width cannot hold two buttons sized to the wider label plus 26
                // dp of padding each and a 10 dp gap; e.g. at density 2 with a 200 px label the
                // row needs (200 + 52) * 2 + 20 = 524 px, so a 500 px row stacks.
                float widest = Math.max(
                        later.getPaint().measureText(later.getText().toString()),
                        primary.getPaint().measureText(primary.getText().toString()));
                boolean stacked = View.MeasureSpec.getSize(widthMeasureSpec) < (widest + dp(26)) * 2f + dp(10);
                // Params are replaced only when the mode actually changes, because setting layout
                // params during measure requests another layout and would otherwise repeat on
                // every pass.
                if (stacked != (getOrientation() == LinearLayout.VERTICAL)) {
                    setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                    layoutButton(later, stacked, false);
                    layoutButton(primary, stacked, true);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        actions.setPadding(0, dp(18), 0, 0);
        actions.addView(later);
        actions.addView(primary);
        // Starts in the horizontal mode that a new LinearLayout already has, so the first measure
        // pass only changes anything if stacking is needed.
        layoutButton(later, false, false);
        layoutButton(primary, false, true);
        content.addView(actions);

        FrameLayout canvas = new FrameLayout(context);
        canvas.setPadding(dp(16), dp(12), dp(16), dp(12));
        // The padded frame gives the card a margin from the screen edges, and the window spans the
        // full width so that margin and the 424 dp cap decide the card's width.
        canvas.addView(scroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(canvas);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Horizontal mode gives both buttons zero width and equal weight so they split the row;
     * stacked mode makes each full width. The 10 dp gap goes only on the primary button, which is
     * always added second.
     */
    private void layoutButton(Button button, boolean stacked, boolean primary) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                stacked ? LinearLayout.LayoutParams.MATCH_PARENT : 0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                stacked ? 0f : 1f);
        if (primary)
            if (stacked) params.topMargin = dp(10);
            else params.setMarginStart(dp(10));
        button.setLayoutParams(params);
    }

    /**
     * Vertical two-colour gradient with a 1 dp border; radius is in dp and converted here.
     */
    private GradientDrawable surface(int top, int bottom, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, bottom});
        drawable.setStroke(dp(1), stroke);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        // Balanced breaking evens out line lengths, which keeps short titles and hints from
        // leaving a single word on the last line.
        view.setBreakStrategy(android.text.Layout.BREAK_STRATEGY_BALANCED);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    /**
     * A null onClick leaves the button only running the shared hook and dismissing, which is how
     * "Not now" works. The ripple uses base as content and no mask, so it is bounded by the
     * button.
     */
    private Button action(String label, boolean primary, Runnable onClick) {
        Button button = new Button(getContext());
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(15);
        button.setLetterSpacing(0);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(primary ? 0xff291807 : 0xffe8e9e7);
        button.setMinHeight(dp(50));
        button.setPadding(dp(8), dp(10), dp(8), dp(10));
        GradientDrawable base = primary
                ? surface(0xffffea9b, 0xffecac48, 0xffffda7f, 9)
                : surface(0xff233234, 0xff192527, 0xff506064, 9);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x408e6825), base, null));
        button.setOnClickListener(ignore -> {
            if (beforeAction != null) beforeAction.run();
            // Dismissal comes before the callback so the proceed action, which may open settings,
            // runs with the dialog already closed.
            dismiss();
            if (onClick != null) onClick.run();
        });
        return button;
    }

    /**
     * Draws a stroked icon from a path laid out in a 24-unit box centred on (12, 12); the
     * notification flag picks one of two paths, colours and scales.
     */
    private static final class Symbol extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final float grid;

        Symbol(Context context, boolean notification) {
            super(context);
            // grid is the number of path units mapped onto the view's width: 24 fills the view, 42
            // shrinks the 24-unit drawing to about 57% of it, leaving room inside the framed
            // header tile.
            grid = notification ? 42f : 24f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.9f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            if (notification) {
                paint.setColor(0xffffd47b);
                path.moveTo(12, 2);
                path.lineTo(12, 4);
                path.moveTo(4, 17);
                path.quadTo(6, 14, 6, 10);
                path.cubicTo(6, 2, 18, 2, 18, 10);
                path.quadTo(18, 14, 20, 17);
                path.close();
                path.moveTo(10, 20);
                path.quadTo(12, 23, 14, 20);
            } else {
                paint.setColor(0xff88d5b0);
                path.addCircle(12, 12, 10, Path.Direction.CW);
                path.moveTo(10, 9);
                path.lineTo(10, 15);
                path.moveTo(14, 9);
                path.lineTo(14, 15);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Uses width for both axes, relying on the square sizes the dialog gives it. For a 127
            // px view and grid 42 the scale is about 3.02, so the 24-unit drawing spans about 73
            // px; the stroke width scales with it.
            float box = getWidth();
            canvas.translate(box / 2f, box / 2f);
            canvas.scale(box / grid, box / grid);
            canvas.translate(-12f, -12f);
            canvas.drawPath(path, paint);
        }
    }
}
