/*
 * Builds the custom window chrome and the profile card of a Swing launcher window. The title bar
 * drags the frame, maximizes it on a double-click and draws its own minimize, maximize and close
 * buttons; a corner label resizes the frame. Smaller helpers style buttons, format a build name
 * and load a localized cosmetic catalog from JSON resources. The profile card keeps its mutable
 * state in one-element arrays shared by its listeners. Forum sign-in and profile changes run in
 * SwingWorkers, and their results are applied in done() on the event thread. The signed-in skin
 * and cape go into appearanceForGame, which sign-out clears.
 */
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

public final class Launcher {
    private static final Color ACCENT = new Color(118, 216, 240);
    private static final Color MUTED = new Color(185, 204, 228);
    private static final Color TEXT = new Color(241, 246, 253);
    /**
     * Selects which name cosmeticCatalog reads ("uk" when UK, otherwise "en").
     */
    private static LauncherLanguage language = LauncherLanguage.UK;
    /**
     * Volatile so a read on another thread sees the latest write from the event thread; null means
     * guest or signed out.
     */
    private static volatile MinecraftLaunch.Appearance appearanceForGame;

    /**
     * Returns a bar with a stretchable drag area on the left and, on the right, the given account
     * button followed by minimize, maximize and close buttons.
     */
    private static JPanel windowChrome(JFrame frame, JButton accountButton) {
        JPanel chrome = new JPanel(new BorderLayout());
        chrome.setOpaque(false);
        JLabel drag = label("");
        drag.setPreferredSize(new Dimension(1, 26));
        // Checks the MAXIMIZED_BOTH bits, so a window maximized in either direction is restored to
        // NORMAL; the double-click handler and the □ button share this toggle.
        Runnable toggleMaximize = () -> frame.setExtendedState(
                (frame.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0 ? Frame.NORMAL : Frame.MAXIMIZED_BOTH);
        MouseAdapter windowDrag = new MouseAdapter() {
            // Offset of the press point from the frame's top-left corner, so the same point stays
            // under the cursor while dragging.
            private Point origin;

            @Override public void mousePressed(MouseEvent event) {
                origin = new Point(event.getXOnScreen() - frame.getX(), event.getYOnScreen() - frame.getY());
            }

            @Override public void mouseDragged(MouseEvent event) {
                // Dragging is ignored before any press and while maximized. Example: press at
                // screen (500,300) with the frame at (400,250) gives origin (100,50); dragging to
                // (520,310) moves the frame to (420,260).
                if (origin != null
                        && (frame.getExtendedState() & Frame.MAXIMIZED_BOTH) == 0) {
                    frame.setLocation(event.getXOnScreen() - origin.x, event.getYOnScreen() - origin.y);
                }
            }

            @Override public void mouseClicked(MouseEvent event) {
                if (event.getClickCount() == 2) {
                    toggleMaximize.run();
                }
            }
        };
        drag.addMouseListener(windowDrag);
        drag.addMouseMotionListener(windowDrag);
        chrome.add(drag);

        JPanel controls = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 1));
        controls.setOpaque(false);
        controls.add(accountButton);
        // ORs ICONIFIED into the current state instead of replacing it, so the maximized bits are
        // kept when the window is restored.
        controls.add(windowButton("−", text("Згорнути", "Minimize"),
                () -> frame.setExtendedState(frame.getExtendedState() | Frame.ICONIFIED)));
        controls.add(windowButton("□", text("Змінити розмір", "Toggle maximize"), toggleMaximize));
        // Posts a WINDOW_CLOSING event rather than disposing directly, so the frame's own close
        // handling runs.
        controls.add(windowButton("×", text("Закрити", "Close"),
                () -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING))));
        chrome.add(controls, BorderLayout.EAST);
        return chrome;
    }

    /**
     * Base styling comes first; the font size and padding are set last so they override whatever
     * the two earlier calls set.
     */
    private static void styleNavigation(AbstractButton button) {
        styleButton(button, false);
        MinecraftChrome.button(button, new Color(95, 102, 104), TEXT);
        button.setFont(button.getFont().deriveFont(12.0f));
        button.setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));
    }

    /**
     * The icon string only selects one of three drawings inside a fixed 14×14 icon; any other
     * value paints nothing. The tooltip also serves as the accessible name, because the button has
     * no text.
     */
    private static JButton windowButton(String icon, String tooltip, Runnable action) {
        JButton button = new JButton();
        button.setIcon(new Icon() {
            @Override public int getIconWidth() { return 14; }
            @Override public int getIconHeight() { return 14; }

            @Override public void paintIcon(Component component, Graphics graphics, int x, int y) {
                // Works on a copy of the Graphics so that translate, stroke and hints do not leak
                // to the caller; the copy is disposed at the end.
                Graphics2D g = (Graphics2D) graphics.create();
                g.translate(x, y);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // The colour is chosen at each paint from the rollover state, which works because
                // rollover is enabled below and Swing repaints on hover.
                g.setColor(button.getModel().isRollover() ? TEXT : MUTED);
                g.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                switch (icon) {
                    case "−" -> g.drawLine(3, 8, 11, 8);
                    case "□" -> g.drawRect(3, 3, 8, 8);
                    case "×" -> {
                        g.drawLine(3, 3, 11, 11);
                        g.drawLine(3, 11, 11, 3);
                    }
                    default -> {
                    }
                }
                g.dispose();
            }
        });
        button.setRolloverEnabled(true);
        button.setPreferredSize(new Dimension(36, 24));
        button.setForeground(MUTED);
        button.setContentAreaFilled(false);
        button.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        button.getAccessibleContext().setAccessibleName(tooltip);
        button.setToolTipText(tooltip);
        button.addActionListener(event -> action.run());
        return button;
    }

    /**
     * While the frame is not maximized, dragging sets the frame size to the cursor's distance from
     * the frame origin, clamped by the minimum size. Example: frame at (100,100) with a 800×500
     * minimum and the cursor at (700,900) gives width max(800,600)=800 and height
     * max(500,800)=800.
     */
    private static JComponent resizeCorner(JFrame frame) {
        JLabel corner = label("◢");
        corner.setForeground(new Color(122, 155, 190));
        corner.setHorizontalAlignment(SwingConstants.RIGHT);
        corner.setVerticalAlignment(SwingConstants.BOTTOM);
        corner.setPreferredSize(new Dimension(17, 15));
        corner.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
        corner.addMouseMotionListener(new MouseMotionAdapter() {
            @Override public void mouseDragged(MouseEvent event) {
                if ((frame.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0) {
                    return;
                }
                Dimension minimum = frame.getMinimumSize();
                frame.setSize(Math.max(minimum.width, event.getXOnScreen() - frame.getX()),
                        Math.max(minimum.height, event.getYOnScreen() - frame.getY()));
            }
        });
        return corner;
    }

    private static String overviewBuildName(Pack pack) {
        // Drops a trailing version (after whitespace, "на" or a separator) so it is not shown twice.
        String versionSuffix = "(?:\\s+(?:на\\s+)?|\\s*[·–—]\\s*)" + Pattern.quote(pack.version()) + "$";
        // (?iu) makes the suffix match case-insensitive with Unicode case folding. Only the first
        // match is removed, and the $ anchor limits it to the end.
        String name = pack.name().strip().replaceFirst("(?iu)" + versionSuffix, "").strip();
        // If the name consisted only of a separator and the version, stripping leaves nothing, so
        // the untouched name is used instead.
        if (name.isEmpty()) {
            name = pack.name();
        }
        return name + " · " + pack.version();
    }

    /**
     * Sets the preferred size after the font and border change, so the measurement reflects them:
     * width is at least minWidth (otherwise the natural width plus 4), and height is at least 32.
     */
    private static void compactDockButton(AbstractButton button, int minWidth) {
        button.setFont(button.getFont().deriveFont(Font.BOLD, 12.0f));
        button.setBorder(BorderFactory.createEmptyBorder(5, 8, 5, 8));
        button.setIconTextGap(5);
        Dimension size = button.getPreferredSize();
        button.setPreferredSize(new Dimension(Math.max(minWidth, size.width + 4), Math.max(32, size.height)));
    }

    /**
     * Reads the classpath resource "/<key>.json", an object mapping each id to an object with "uk"
     * and "en" names. Returns the ids in file order with the name for the current language. A
     * missing resource gives an empty map; an IOException returns whatever entries were read so
     * far.
     */
    private static Map<String, String> cosmeticCatalog(String key) {
        Map<String, String> choices = new LinkedHashMap<>();
        try (InputStream stream = Launcher.class.getResourceAsStream("/" + key + ".json")) {
            if (stream == null) {
                return choices;
            }
            JsonObject catalog = JsonParser.parseReader(new InputStreamReader(stream,
                    StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : catalog.entrySet()) {
                JsonObject names = entry.getValue().getAsJsonObject();
                choices.put(entry.getKey(),
                        names.get(language == LauncherLanguage.UK ? "uk" : "en").getAsString());
            }
        } catch (IOException ignored) {
        }
        return choices;
    }

    /**
     * Builds the profile card: heading with an identity chip, a scaled portrait, skin/cape
     * buttons, store, nickname and forum buttons, and a status line. All sign-in and profile state
     * lives in the local arrays and closures created here.
     */
    private static JPanel profileCard(JFrame frame) {
        JPanel card = MinecraftChrome.panel(new BorderLayout(0, 10), MinecraftChrome.Material.PROFILE);
        // A preferred height of 0 leaves the height to the parent layout; only the 285 width is a
        // request.
        card.setPreferredSize(new Dimension(285, 0));
        card.setBorder(BorderFactory.createEmptyBorder(17, 15, 14, 15));
        JLabel heading = label(text("Профіль та скін", "Profile and skin"));
        heading.setHorizontalAlignment(SwingConstants.LEFT);
        heading.setFont(heading.getFont().deriveFont(Font.BOLD, 16f));
        JLabel identityName = label(text("Гість", "Guest"));
        identityName.setHorizontalAlignment(SwingConstants.CENTER);
        identityName.setForeground(ACCENT);
        identityName.setFont(identityName.getFont().deriveFont(Font.BOLD, 12f));
        identityName.setPreferredSize(new Dimension(76, 23));
        JPanel identityChip = MinecraftChrome.panel(new BorderLayout(), MinecraftChrome.Material.IRON);
        identityChip.add(identityName, BorderLayout.CENTER);
        JPanel headingRow = new JPanel(new BorderLayout(6, 0));
        headingRow.setOpaque(false);
        headingRow.add(heading, BorderLayout.CENTER);
        headingRow.add(identityChip, BorderLayout.EAST);
        card.add(headingRow, BorderLayout.NORTH);

        // One-element arrays let the anonymous classes and lambdas below replace the portrait and
        // the account after creation, since captured locals must be effectively final.
        BufferedImage[] portrait = {image("profile-preview")};
        ForumIdentity[] signedInAccount = new ForumIdentity[1];
        JPanel portraitView = new JPanel() {
            @Override protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                BufferedImage current = portrait[0];
                if (current == null || getWidth() == 0 || getHeight() == 0) {
                    return;
                }
                Graphics2D g = (Graphics2D) graphics.create();
                // Small images are pixel-art skins: scale them by whole steps without smoothing.
                boolean skin = current.getWidth() <= 128;
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, skin
                        ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                        : RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                // Fits the image inside the panel while keeping its aspect ratio. Example: a 64×64
                // skin in a 200×150 panel gives min(3.125, 2.34)=2.34, floored to 2, so it is
                // drawn at 128×128 at (36,11).
                double scale = Math.min((double) getWidth() / current.getWidth(),
                        (double) getHeight() / current.getHeight());
                // Scales below 1 are not floored, so a skin still shrinks to fit a panel smaller
                // than itself.
                if (skin && scale >= 1) {
                    scale = Math.floor(scale);
                }
                int width = (int) Math.round(current.getWidth() * scale);
                int height = (int) Math.round(current.getHeight() * scale);
                g.drawImage(current, (getWidth() - width) / 2, (getHeight() - height) / 2,
                        width, height, null);
                g.dispose();
            }
        };
        portraitView.setOpaque(false);
        card.add(portraitView);

        JPanel actions = new JPanel(new GridBagLayout());
        actions.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        // REMAINDER puts each component added with c on its own full-width row.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        JLabel chooserStatus = label("");
        chooserStatus.setHorizontalAlignment(SwingConstants.CENTER);
        chooserStatus.setForeground(MUTED);
        JPanel cosmeticButtons = new JPanel(new GridLayout(1, 2, 6, 0));
        cosmeticButtons.setOpaque(false);
        JButton changeSkin = button(text("Змінити скін", "Change skin"));
        JButton changeCape = button(text("Налаштувати плащ", "Customize cape"));
        addIcon(changeSkin, "edit");
        addIcon(changeCape, "builds");
        // Both stay disabled until a forum sign-in completes; the sign-in worker's done() enables
        // them.
        changeSkin.setEnabled(false);
        changeCape.setEnabled(false);
        changeSkin.setToolTipText(text("Увійди через форум, щоб вибрати скін.",
                "Sign in on the forum to choose a skin."));
        changeCape.setToolTipText(text("Увійди через форум, щоб вибрати плащ.",
                "Sign in on the forum to choose a cape."));
        for (JButton cosmeticButton : new JButton[]{changeSkin, changeCape}) {
            MinecraftChrome.button(cosmeticButton, new Color(85, 95, 100), TEXT);
            cosmeticButton.setFont(cosmeticButton.getFont().deriveFont(Font.PLAIN, 11f));
            cosmeticButton.setBorder(BorderFactory.createEmptyBorder(6, 3, 6, 3));
            cosmeticButtons.add(cosmeticButton);
        }
        card.addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent event) {
                // Stack the skin/cape buttons and drop their icons when the card gets too narrow.
                int available = card.getWidth() - card.getInsets().left - card.getInsets().right;
                // Space per button when side by side with the 6-pixel gap. Example: available 250
                // gives 122; if the wider label measures 120, labelLimit is 128 and the buttons
                // stack.
                int columnWidth = (available - 6) / 2;
                int labelLimit = Math.max(changeSkin.getFontMetrics(changeSkin.getFont())
                                .stringWidth(changeSkin.getText()),
                        changeCape.getFontMetrics(changeCape.getFont()).stringWidth(changeCape.getText())) + 8;
                boolean stacked = columnWidth < labelLimit;
                // The layout is replaced only when the row count actually changes, which avoids a
                // revalidation on every resize event.
                if (((GridLayout) cosmeticButtons.getLayout()).getRows() != (stacked ? 2 : 1)) {
                    cosmeticButtons.setLayout(new GridLayout(stacked ? 2 : 1, stacked ? 1 : 2, 6, 5));
                    cosmeticButtons.revalidate();
                }
                // Icons are dropped only in the side-by-side layout when a column has less than 23
                // pixels beyond the label limit; the stacked layout keeps them.
                boolean compactWidth = !stacked && columnWidth < labelLimit + 23;
                changeSkin.setIcon(compactWidth ? null : glyphIcon("edit"));
                changeCape.setIcon(compactWidth ? null : glyphIcon("builds"));
                heading.setFont(heading.getFont().deriveFont(available < 227 ? 13f : 16f));
            }
        });
        actions.add(cosmeticButtons, c);

        // These insets apply only to components added after this point, so the cosmetic button row
        // has no top gap.
        c.insets = new Insets(5, 0, 0, 0);
        JButton store = button(text("Магазин форуму", "Forum store"));
        MinecraftChrome.button(store, new Color(91, 99, 102), new Color(247, 211, 136));
        addIcon(store, "shop");
        store.setBorder(BorderFactory.createEmptyBorder(5, 8, 5, 8));
        store.addActionListener(event -> open(frame, "https://forum.example/launcher-builder/?launcherSkins=1"));
        actions.add(store, c);

        JButton forum = button(text("Увійти на форумі", "Sign in on the forum"));
        MinecraftChrome.button(forum, new Color(85, 95, 100), TEXT);
        addIcon(forum, "external");
        forum.setBorder(BorderFactory.createEmptyBorder(5, 8, 5, 8));
        // Per-account stores keyed "member-<id>" that supply the skin and cape when the account
        // itself reports none; sign-in also passes them to importAppearance.
        Preferences forumSkins = Preferences.userNodeForPackage(Launcher.class).node("forum-skins");
        Preferences forumCapes = Preferences.userNodeForPackage(Launcher.class).node("forum-capes");
        JButton changeNickname = button(text("Змінити нік", "Change nickname"));
        MinecraftChrome.button(changeNickname, new Color(85, 95, 100), TEXT);
        addIcon(changeNickname, "edit");
        changeNickname.setBorder(BorderFactory.createEmptyBorder(5, 8, 5, 8));
        // Hidden until sign-in succeeds and hidden again on sign-out.
        changeNickname.setVisible(false);
        actions.add(changeNickname, c);

        // Requires signedInAccount[0] to be non-null. Non-null skin and cape values from the
        // account win over the stored ones, and a missing stored value becomes "".
        Runnable refreshIdentity = () -> {
            ForumIdentity account = signedInAccount[0];
            String memberKey = "member-" + account.id();
            String rememberedSkin = account.skin() == null
                    ? forumSkins.get(memberKey, "") : account.skin();
            String rememberedCape = account.cape() == null
                    ? forumCapes.get(memberKey, "") : account.cape();
            identityName.setText(account.name());
            // Clamps the chip to 76–136 pixels: a name 90 pixels wide gives 102.
            int nameWidth = Math.max(76, Math.min(136,
                    identityName.getFontMetrics(identityName.getFont()).stringWidth(account.name()) + 12));
            identityName.setPreferredSize(new Dimension(nameWidth, 23));
            headingRow.revalidate();
            identityName.setToolTipText(account.name() + " · " + account.forumName());
            // Publishes the chosen skin and cape for the game before the portrait is redrawn from
            // the same values.
            appearanceForGame = new MinecraftLaunch.Appearance(rememberedSkin, rememberedCape);
            portrait[0] = cosmeticPortrait(rememberedSkin, rememberedCape);
            portraitView.repaint();
        };

        // Sends one profile field change in the background. All four buttons are disabled until
        // done() runs, so a second change cannot start while one is in progress.
        BiConsumer<String, String> storeCosmetic = (field, value) -> {
            ForumIdentity account = signedInAccount[0];
            if (account == null) {
                return;
            }
            changeSkin.setEnabled(false);
            changeCape.setEnabled(false);
            changeNickname.setEnabled(false);
            forum.setEnabled(false);
            new SwingWorker<ForumIdentity, Void>() {
                @Override protected ForumIdentity doInBackground() throws Exception {
                    return account.change(field, value);
                }

                @Override protected void done() {
                    try {
                        // get() rethrows a failure from change() wrapped in an ExecutionException,
                        // which the catch below turns into a localized message.
                        signedInAccount[0] = get();
                        refreshIdentity.run();
                        chooserStatus.setText(text("Профіль збережено", "Profile saved"));
                    } catch (Exception failure) {
                        chooserStatus.setText(ForumIdentity.changeError(failure, language));
                    } finally {
                        // The finally block re-enables the buttons whether the change succeeded or
                        // failed.
                        changeSkin.setEnabled(true);
                        changeCape.setEnabled(true);
                        changeNickname.setEnabled(true);
                        forum.setEnabled(true);
                    }
                }
            }.execute();
        };
        changeNickname.addActionListener(event -> {
            if (signedInAccount[0] == null) {
                return;
            }
            // A null result means no nickname was chosen, so nothing is sent.
            String nickname = signedInAccount[0].promptNickname(frame, language);
            if (nickname != null) {
                storeCosmetic.accept("nickname", nickname);
            }
        });

        changeSkin.addActionListener(event -> {
            if (signedInAccount[0] != null) {
                // Hands selectCosmetic a callback that forwards the chosen value as the "skin"
                // field; the cape button below does the same with "cape".
                selectCosmetic(frame, "skins", value -> storeCosmetic.accept("skin", value));
            }
        });
        changeCape.addActionListener(event -> {
            if (signedInAccount[0] != null) {
                selectCosmetic(frame, "capes", value -> storeCosmetic.accept("cape", value));
            }
        });

        // One button does both jobs: with an account it signs out, without one it starts a
        // sign-in.
        forum.addActionListener(event -> {
            if (signedInAccount[0] != null) {
                // Resets everything to the state the card was built with: guest chip, disabled
                // cosmetics, hidden nickname button, default portrait.
                signedInAccount[0].signOut();
                signedInAccount[0] = null;
                appearanceForGame = null;
                identityName.setText(text("Гість", "Guest"));
                identityName.setPreferredSize(new Dimension(76, 23));
                headingRow.revalidate();
                identityName.setToolTipText(null);
                chooserStatus.setText("");
                changeSkin.setEnabled(false);
                changeCape.setEnabled(false);
                changeNickname.setVisible(false);
                forum.setText(text("Увійти на форумі", "Sign in on the forum"));
                portrait[0] = image("profile-preview");
                portraitView.repaint();
                return;
            }

            ForumIdentity.Request request;
            try {
                // If creating the request or opening the browser throws, a failure message is
                // shown and no worker starts.
                request = ForumIdentity.request();
                SystemOpen.browse(request.browserUrl());
            } catch (Exception failure) {
                chooserStatus.setText(text("Не вдалося відкрити вхід",
                        "Could not open sign-in"));
                return;
            }
            // Puts the request's display code in the status line while the browser step is
            // pending.
            chooserStatus.setText(text("Код підтвердження", "Confirmation code")
                    + " · " + request.displayCode());
            // Blocks a second sign-in while this one waits; done() re-enables the button first,
            // whatever the outcome.
            forum.setEnabled(false);
            new SwingWorker<ForumIdentity, Void>() {
                @Override protected ForumIdentity doInBackground() throws Exception {
                    // Blocks the worker thread until the request completes or fails.
                    ForumIdentity account = request.await();
                    String accountKey = "member-" + account.id();
                    try {
                        // Any failure other than interruption falls back to the plain account, so
                        // an appearance import problem never fails the sign-in; interruption is
                        // rethrown so cancellation still ends the worker.
                        return account.importAppearance(forumSkins.get(accountKey, ""),
                                forumCapes.get(accountKey, ""));
                    } catch (InterruptedException interrupted) {
                        throw interrupted;
                    } catch (Exception ignored) {
                        return account;
                    }
                }

                @Override protected void done() {
                    forum.setEnabled(true);
                    try {
                        signedInAccount[0] = get();
                        changeNickname.setVisible(true);
                        chooserStatus.setText("");
                        changeSkin.setEnabled(true);
                        changeCape.setEnabled(true);
                        changeSkin.setToolTipText(null);
                        changeCape.setToolTipText(null);
                        forum.setText(text("Вийти з акаунта", "Sign out"));
                        refreshIdentity.run();
                    } catch (ExecutionException ignored) {
                        chooserStatus.setText(text("Вхід не підтверджено",
                                "Sign-in was not confirmed"));
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
            }.execute();
        });
        actions.add(forum, c);
        JPanel actionDock = new JPanel(new BorderLayout(0, 5));
        actionDock.setOpaque(false);
        chooserStatus.setVisible(false);
        // Keeps the status line visible only while its text is non-blank; it starts hidden because
        // its initial text is empty.
        chooserStatus.addPropertyChangeListener("text",
                event -> chooserStatus.setVisible(!chooserStatus.getText().isBlank()));
        actionDock.add(chooserStatus, BorderLayout.NORTH);
        actionDock.add(actions, BorderLayout.CENTER);
        card.add(actionDock, BorderLayout.SOUTH);
        return card;
    }
}
