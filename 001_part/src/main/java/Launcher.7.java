/*
 * Swing actions behind a Minecraft launcher window: picking a vanilla version or mod pack entry,
 * installing its files, launching the game after Microsoft sign-in, or pointing the official
 * launcher at an installed pack. Each long action disables the version combo box and action
 * button, shows the progress bar and status text, and runs the slow work in a SwingWorker. Its
 * done() restores the controls and runs a callback supplied by the caller. A sign-in is cached in
 * a static field and reused across launches while it stays current. Pack entries derive a stable
 * install key that both installation and the directory dialog use.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public final class Launcher {
    /**
     * Written on the launch worker thread after sign-in and read there on the next launch, so
     * volatile keeps the latest session visible across worker threads.
     */
    private static volatile MinecraftAccount.Session minecraftSession;
    /**
     * Read on the background launch thread and passed unchanged to MinecraftLaunch.start; volatile
     * makes the latest value visible there.
     */
    private static volatile MinecraftLaunch.Appearance appearanceForGame;

    /**
     * One entry of the version combo box; the shorter constructors default personal to false and
     * managed to null, and a null managed means the pack comes from its link.
     */
    private record Pack(String name, String version, String loader, String link, String description, ManagedBuild managed,
                        boolean personal) {
        Pack(String name, String version, String loader, String link, String description, ManagedBuild managed) {
            this(name, version, loader, link, description, managed, false);
        }

        Pack(String name, String version, String loader, String link, String description) {
            this(name, version, loader, link, description, null);
        }

        /**
         * A plain vanilla entry has neither a managed build nor a link; link must not be null,
         * because isBlank is called on it whenever managed is null.
         */
        boolean installable() {
            return managed != null || !link.isBlank();
        }

        /**
         * Builds a name-based UUID from "version|loader|identity", so equal inputs always give the
         * same key; e.g. version 1.20.1, loader fabric, link L and name A hash
         * "1.20.1|fabric|L|A". A managed build uses id and loader version instead, so renaming it
         * keeps its key.
         */
        String installKey() {
            var identity = managed != null ? managed.id() + "|" + managed.loaderVersion() : link + "|" + name;
            return UUID.nameUUIDFromBytes((version + "|" + loader + "|" + identity)
                    .getBytes(StandardCharsets.UTF_8)).toString();
        }

        boolean installed() {
            return PackInstall.installed(installKey(), managed);
        }

        @Override
        public String toString() {
            // Non-installable entries without a loader show as "Minecraft 1.20.1"; all others show
            // "name · version", plus " · " and the loader's display name when a loader is set.
            if (!installable() && loader.isBlank()) return "Minecraft " + version;
            return name + " · " + version + (loader.isBlank() ? "" : " · " + Launcher.loaderName(loader));
        }
    }

    /**
     * toString returns only the name, so a combo box or list shows the name rather than the
     * address.
     */
    private record Server(String name, String address) {
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Plays the bundled WAV in a loop while Minecraft files are installing.
     *
     * <p>Loading runs on a short-lived daemon thread so the event queue is not
     * blocked by audio I/O. Every state change invalidates older pending opens,
     * so toggling mute or finishing the install cannot start sound late.
     */
    private static final class InstallMusic {
        /**
         * The clip now looping, or null; it is only replaced under the lock and only by a load
         * whose generation is still current.
         */
        private javax.sound.sampled.Clip clip;
        /**
         * Bumped by every play call; a background load keeps its clip only if the generation it
         * captured is still the latest.
         */
        private int generation;

        synchronized void play(boolean on) {
            // Example: play(true) takes generation 1 and starts a loader; play(false) before
            // loading ends takes generation 2, so the loader sees 1 != 2, discards its clip and
            // the finally block closes it.
            int current = ++generation;
            if (clip != null) {
                clip.close();
                clip = null;
            }
            if (!on) return;
            var thread = new Thread(() -> openClip(current), "minecraft-install-audio");
            thread.setDaemon(true);
            thread.start();
        }

        private void openClip(int expected) {
            javax.sound.sampled.Clip loaded = null;
            try (var source = Launcher.class.getResourceAsStream("/minecraft-install.wav")) {
                if (source == null) return;
                try (var sound = javax.sound.sampled.AudioSystem.getAudioInputStream(
                        new java.io.BufferedInputStream(source))) {
                    loaded = javax.sound.sampled.AudioSystem.getClip();
                    loaded.open(sound);
                    // Opening happens outside the lock, so play never waits for audio I/O; the
                    // generation check and the assignment share the lock, so play cannot slip in
                    // between them.
                    synchronized (this) {
                        if (expected != generation) return;
                        loaded.loop(javax.sound.sampled.Clip.LOOP_CONTINUOUSLY);
                        clip = loaded;
                        // Clearing loaded hands ownership to the field, so the finally block does
                        // not close the clip that is now playing.
                        loaded = null;
                    }
                }
            } catch (java.io.IOException | javax.sound.sampled.UnsupportedAudioFileException
                     | javax.sound.sampled.LineUnavailableException
                     | IllegalArgumentException ignored) {
                // A missing or incompatible sound must not block the installer.
            } finally {
                // Closes a clip that was opened but turned out stale, or that failed partway
                // through open.
                if (loaded != null) loaded.close();
            }
        }
    }

    /**
     * Play gets a tooltip, and Install clears any earlier tooltip, so switching entries never
     * leaves a stale hint.
     */
    private static void styleVersionAction(JButton button, boolean play) {
        button.setText(play ? text("Грати", "Play") : text("Встановити", "Install"));
        button.setToolTipText(play ? text("Запустити Minecraft у Play-Game", "Start Minecraft from Play-Game") : null);
        addIcon(button, play ? "play" : "download");
    }

    private static void playMinecraft(JFrame window, MinecraftVersions.Version version, String clientId, JButton button,
                                      JComboBox<Pack> versions, JProgressBar progress, JLabel status, Runnable restore) {
        // Without a configured client id only the status changes; controls are untouched, so
        // restore is not run on this path.
        if (!MinecraftAccount.configured(clientId)) {
            status.setText(text("Для прямого запуску потрібен схвалений Mojang вхід Microsoft.",
                    "Direct play requires Mojang-approved Microsoft sign-in."));
            return;
        }
        versions.setEnabled(false);
        button.setEnabled(false);
        progress.setIndeterminate(true);
        progress.setVisible(true);
        status.setToolTipText(null);
        status.setText(text("Перевіряємо вхід у Minecraft…", "Checking Minecraft sign-in…"));

        // Non-modal and hidden at first: it is shown only when sign-in publishes a device prompt,
        // so a reused session never opens it.
        var signIn = new JDialog(window, text("Вхід Microsoft", "Microsoft sign-in"), false);
        signIn.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        var content = panel();
        content.add(label(text("Відкрий сторінку Microsoft і введи цей код.",
                "Open Microsoft’s sign-in page and enter this code.")), BorderLayout.NORTH);
        var actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actions.setOpaque(false);
        var cancel = button(text("Скасувати", "Cancel"));
        var browser = button(text("Відкрити сторінку входу", "Open sign-in page"));
        actions.add(cancel);
        actions.add(browser);
        content.add(actions, BorderLayout.SOUTH);
        signIn.setContentPane(content);
        // Set by Cancel or by closing the dialog; checked after sign-in so a sign-in that returns
        // after cancellation does not go on to launch the game.
        var aborted = new AtomicBoolean();

        var launch = new SwingWorker<Process, MinecraftAccount.DevicePrompt>() {
            @Override
            protected Process doInBackground() throws Exception {
                var session = minecraftSession;
                // The cached session is reused only while current and issued for the same client
                // id, compared case-insensitively; otherwise device-code sign-in runs and its
                // prompts go to process().
                if (session == null || !session.current()
                        || !session.clientId().equalsIgnoreCase(clientId)) {
                    session = MinecraftAccount.signIn(clientId, prompt -> publish(prompt));
                }
                if (isCancelled() || aborted.get()) throw new InterruptedException();
                minecraftSession = session;
                // doInBackground runs off the event thread, so hiding the dialog and updating the
                // status are posted back to it.
                SwingUtilities.invokeLater(() -> {
                    if (!isCancelled()) {
                        signIn.setVisible(false);
                        status.setText(text("Готуємо Java й запускаємо Minecraft…",
                                "Preparing Java and starting Minecraft…"));
                    }
                });
                return MinecraftLaunch.start(version, session, appearanceForGame);
            }

            @Override
            protected void process(List<MinecraftAccount.DevicePrompt> prompts) {
                if (isCancelled() || !window.isDisplayable()) return;
                // When several prompts arrive in one batch, only the newest code is shown.
                var prompt = prompts.get(prompts.size() - 1);
                var codeField = new JTextField(prompt.code(), 12);
                codeField.setFont(codeField.getFont().deriveFont(Font.BOLD, 17f));
                codeField.setEditable(false);
                codeField.setHorizontalAlignment(SwingConstants.CENTER);
                content.add(codeField, BorderLayout.CENTER);
                browser.addActionListener(ignored -> open(window, prompt.browser().toString()));
                signIn.pack();
                signIn.setLocationRelativeTo(window);
                signIn.setVisible(true);
                codeField.selectAll();
            }

            @Override
            protected void done() {
                // Disposed first so the sign-in dialog disappears on success, cancellation and
                // failure alike.
                signIn.dispose();
                try {
                    var process = get();
                    status.setText(text("Minecraft запущено · ", "Minecraft started · ") + version.id());
                    // onExit completes on another thread, so the error text is posted back via
                    // invokeLater and skipped once the window is gone; a zero exit leaves the
                    // started message.
                    process.onExit().thenAccept(exited -> {
                        if (exited.exitValue() != 0) SwingUtilities.invokeLater(() -> {
                            if (window.isDisplayable()) status.setText(text(
                                    "Minecraft завершився з помилкою. Журнал гри у папці game/logs.",
                                    "Minecraft exited with an error. The game log is in game/logs."));
                        });
                    });
                } catch (java.util.concurrent.CancellationException ignored) {
                    // cancel(true) makes get() throw CancellationException, which lands here
                    // rather than in the ExecutionException branch.
                    status.setText(text("Запуск скасовано.", "Launch cancelled."));
                } catch (ExecutionException e) {
                    status.setText(text("Не вдалося увійти в Minecraft або запустити гру.",
                            "Could not sign in to Minecraft or launch it."));
                    var cause = e.getCause();
                    // Only an IOException with a message fills the tooltip, which was cleared when
                    // the launch began; other causes leave just the generic text.
                    if (cause instanceof IOException && cause.getMessage() != null) {
                        status.setToolTipText(cause.getMessage());
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    // The combo box is re-enabled only if it has entries; restore runs last, after
                    // every outcome of the worker.
                    versions.setEnabled(versions.getItemCount() > 0);
                    progress.setIndeterminate(false);
                    progress.setVisible(false);
                    restore.run();
                }
            }
        };
        // Both ways of abandoning sign-in set the flag and cancel with interruption, so a waiting
        // sign-in is interrupted too.
        cancel.addActionListener(ignored -> {
            aborted.set(true);
            launch.cancel(true);
        });
        signIn.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent event) {
                aborted.set(true);
                launch.cancel(true);
            }
        });
        launch.execute();
    }

    private static void installOfficialVersion(MinecraftVersions.Version version, JButton action,
                                               JComboBox<Pack> versions, JProgressBar progress, JLabel status,
                                               JToggleButton sound, Runnable updateAction) {
        // The visible progress bar serves as a busy guard: a second call while an install shows it
        // returns immediately.
        if (progress.isVisible()) return;
        var cancelled = new AtomicBoolean();
        var music = new InstallMusic();
        var soundChanged = new java.awt.event.ItemListener() {
            @Override
            public void itemStateChanged(java.awt.event.ItemEvent event) {
                // A selected toggle means muted, so the label names the opposite action and music
                // plays only when unmuted and not cancelled.
                sound.setText(sound.isSelected() ? text("Увімкнути звук", "Unmute") : text("Вимкнути звук", "Mute"));
                music.play(!sound.isSelected() && !cancelled.get());
            }
        };
        sound.addItemListener(soundChanged);
        sound.setVisible(true);
        music.play(!sound.isSelected());
        var cancel = new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent event) {
                // The worker is not cancelled; the flag reaches MinecraftVersions.install as a
                // supplier, so done() still sees the install's own result or error.
                cancelled.set(true);
                music.play(false);
                sound.setEnabled(false);
                action.setEnabled(false);
                status.setText(text("Зупиняємо завантаження…", "Stopping download…"));
            }
        };
        // The button's normal listeners are removed so it acts only as Cancel during the install;
        // done() adds them back in the same order.
        var previousActions = action.getActionListeners();
        for (var listener : previousActions) action.removeActionListener(listener);
        action.addActionListener(cancel);
        action.setText(text("Скасувати", "Cancel"));
        addIcon(action, "cancel");
        versions.setEnabled(false);
        progress.setVisible(true);
        progress.setIndeterminate(true);
        progress.setValue(0);
        status.setText(text("Перевіряємо файли Minecraft…", "Checking Minecraft files…"));
        new SwingWorker<Void, Integer>() {
            @Override
            protected Void doInBackground() throws Exception {
                MinecraftVersions.install(version, this::publish, cancelled::get);
                return null;
            }

            @Override
            protected void process(List<Integer> values) {
                // The first reported value switches the bar from indeterminate to a real
                // percentage; within a batch only the last value counts.
                progress.setIndeterminate(false);
                progress.setValue(values.get(values.size() - 1));
            }

            @Override
            protected void done() {
                try {
                    get();
                    // Once the flag is set, both a normal return and an exception are reported as
                    // cancelled, since a stopped install may end either way.
                    status.setText(cancelled.get()
                            ? text("Встановлення скасовано.", "Installation cancelled.")
                            : text("Файли версії встановлено · ", "Version files installed · ") + version.id());
                } catch (ExecutionException e) {
                    status.setText(cancelled.get()
                            ? text("Встановлення скасовано.", "Installation cancelled.")
                            : text("Не вдалося встановити версію.", "Could not install this version."));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    // Undoes every setup step: music stops, the toggle loses its listener and
                    // hides again, and the button gets back its previous listeners.
                    music.play(false);
                    sound.removeItemListener(soundChanged);
                    sound.setEnabled(true);
                    sound.setVisible(false);
                    action.removeActionListener(cancel);
                    for (var listener : previousActions) action.addActionListener(listener);
                    versions.setEnabled(versions.getItemCount() > 0);
                    progress.setIndeterminate(false);
                    progress.setVisible(false);
                    updateAction.run();
                }
            }
        }.execute();
    }
    private static void installPack(Pack pack, JButton action, JComboBox<Pack> versions, JProgressBar progress, JLabel status,
                                    Runnable completed) {
        // Unlike a version install there is no cancel here; the button simply stays disabled until
        // done().
        action.setEnabled(false);
        versions.setEnabled(false);
        progress.setValue(0);
        progress.setIndeterminate(true);
        progress.setVisible(true);
        status.setText(text("Завантажуємо й встановлюємо збірку…", "Downloading and installing the build…"));
        new SwingWorker<Path, Integer>() {
            @Override
            protected Path doInBackground() throws Exception {
                return PackInstall.install(pack.installKey(), pack.link(), pack.version(), pack.managed(),
                        this::publishValue);
            }

            // Adapts the varargs publish to the single-int callback passed to PackInstall.install.
            private void publishValue(int value) {
                publish(value);
            }

            @Override
            protected void process(List<Integer> values) {
                var value = values.get(values.size() - 1);
                // A negative value means the progress is unknown: -1 shows the bar as
                // indeterminate and keeps the last value, while 40 sets it to 40.
                progress.setIndeterminate(value < 0);
                if (value >= 0) progress.setValue(value);
            }

            @Override
            protected void done() {
                try {
                    Path directory = get();
                    status.setText(text("Збірку встановлено", "Build installed") + " · " + pack.name());
                    // The tooltip carries the install directory so the user can find the files.
                    status.setToolTipText(directory.toString());
                } catch (ExecutionException e) {
                    // A download that is not an archive gets its own message asking for a direct
                    // ZIP or MRPACK link.
                    status.setText(e.getCause() instanceof PackDownload.NotArchive
                            ? text("Потрібне пряме посилання на ZIP або MRPACK.", "A direct ZIP or MRPACK link is required.")
                            : text("Не вдалося встановити збірку.", "The build could not be installed."));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    action.setEnabled(true);
                    versions.setEnabled(versions.getItemCount() > 0);
                    progress.setIndeterminate(false);
                    progress.setVisible(false);
                    completed.run();
                }
            }
        }.execute();
    }

    private static void showPackLaunch(JFrame frame, Pack pack) {
        // Uses the same key and managed build that installPack passed to PackInstall.install, so
        // the dialog shows this entry's directory.
        var gameDirectory = PackInstall.directory(pack.installKey(), pack.managed());
        var content = new JPanel(new BorderLayout(0, 6));
        content.add(new JLabel(text("У Minecraft Launcher вибери профіль з потрібним завантажувачем і вкажи цю папку гри.",
                "In Minecraft Launcher, select a profile with the matching mod loader and set this game directory.")), BorderLayout.NORTH);
        content.add(new JLabel(pack.version() + " · " + loaderName(pack.loader())), BorderLayout.CENTER);
        var path = new JTextField(gameDirectory.toString());
        path.setEditable(false);
        // Moving the caret to 0 keeps the start of a long path in view.
        path.setCaretPosition(0);
        content.add(path, BorderLayout.SOUTH);
        var open = text("Відкрити Minecraft Launcher", "Open Minecraft Launcher");
        var close = text("Закрити", "Close");
        // Under DEFAULT_OPTION the first custom option, Open, returns 0, which equals OK_OPTION;
        // Close returns 1 and closing the dialog returns -1.
        if (JOptionPane.showOptionDialog(frame, content, pack.name(), JOptionPane.DEFAULT_OPTION,
                JOptionPane.PLAIN_MESSAGE, null, new Object[]{open, close}, open) == JOptionPane.OK_OPTION) {
            openInstalledLauncher(frame, true);
        }
    }

}
