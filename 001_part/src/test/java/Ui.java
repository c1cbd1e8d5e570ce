/*
 * Test helper for the window jobs: starts the stand-ins once, opens the launcher through
 * Launcher.main under the X display, and finds components by text or accessible name, dialogs
 * among the open windows, and waits for what the window does in the background.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.accessibility.AccessibleContext;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

final class Ui {
    private Ui() {
    }

    static void standIns() throws Exception {
        stubs.Stubs.start();
    }

    /** Opens a new launcher window through main and returns it once it shows. */
    static JFrame open() throws Exception {
        standIns();
        return launch();
    }

    /** Opens a new launcher window through main, without the stand-ins. */
    static JFrame launch() throws Exception {
        List<Window> before = List.of(Window.getWindows());
        Launcher.main(new String[0]);
        AtomicReference<JFrame> found = new AtomicReference<>();
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JFrame frame && frame.isShowing() && !before.contains(frame)) {
                    found.set(frame);
                    return true;
                }
            }
            return false;
        }, "the launcher window");
        return found.get();
    }

    static <T> T edt(Callable<T> action) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) return action.call();
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(action.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) throw failure.get();
        return result.get();
    }

    static void waitFor(BooleanSupplier condition, String what) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            if (edt(condition::getAsBoolean)) return;
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /** Text of a label, button or text component, else its accessible name. */
    static String text(Component component) {
        String text = component instanceof AbstractButton b ? b.getText()
                : component instanceof JLabel l ? l.getText()
                : component instanceof JTextComponent t ? t.getText() : null;
        if (text == null || text.isEmpty()) {
            AccessibleContext context = component.getAccessibleContext();
            text = context == null ? null : context.getAccessibleName();
        }
        return text == null ? "" : text;
    }

    static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        collect(root, type, test, found);
        return found;
    }

    private static <T extends Component> void collect(Container root, Class<T> type, Predicate<T> test, List<T> found) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child))) found.add(type.cast(child));
            if (child instanceof Container container) collect(container, type, test, found);
        }
    }

    /** The first showing component of the type whose text contains the words. */
    static <T extends Component> T find(Container root, Class<T> type, String words) throws Exception {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor(() -> {
            List<T> matches = all(root, type, c -> c.isShowing() && text(c).contains(words));
            found.set(matches.isEmpty() ? null : matches.get(0));
            return found.get() != null;
        }, type.getSimpleName() + " \"" + words + "\"");
        return found.get();
    }

    static AbstractButton button(Container root, String words) throws Exception {
        return find(root, AbstractButton.class, words);
    }

    /** Clicks later on the event thread, so a modal dialog the click opens does not block the test. */
    static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Waits for a showing dialog whose title or content holds the words. */
    static JDialog dialog(String words) throws Exception {
        AtomicReference<JDialog> found = new AtomicReference<>();
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog dialog && dialog.isShowing() && (Objects.toString(dialog.getTitle(), "").contains(words)
                        || !all(dialog, Component.class, c -> text(c).contains(words)).isEmpty())) {
                    found.set(dialog);
                    return true;
                }
            }
            return false;
        }, "dialog \"" + words + "\"");
        return found.get();
    }

    /** Closes every dialog and launcher window this test opened. */
    static void closeAll() throws Exception {
        edt(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof Dialog || window instanceof Frame) window.dispose();
            }
            return null;
        });
    }
}
