/*
 * Reads chat_commands.txt from the assets on the first call, one trimmed, non-empty line per
 * command, and keeps the list for later calls. The context is used only on that first read, and
 * the lazy check is not synchronized.
 */
package com.zalvator.game.ui;

/** Chat-command list loaded from a packaged asset. */
final class HypeKeyboardCommands {

    private static java.util.List<String> commands;

    static java.util.List<String> values(android.content.Context context) {
        if (commands == null) {
            java.util.ArrayList<String> values = new java.util.ArrayList<>();
            try (java.io.BufferedReader input = new java.io.BufferedReader(
                new java.io.InputStreamReader(context.getAssets().open(
                    "chat_commands.txt"),
                    java.nio.charset.StandardCharsets.UTF_8))) {
                for (String line; (line = input.readLine()) != null;) {
                    line = line.trim();
                    if (!line.isEmpty()) values.add(line);
                }
            } catch (java.io.IOException ignored) {
                // A missing or unreadable asset leaves the list as read so far.
            }
            // The list is stored even after a read error, so a failed or partial read is never
            // retried.
            commands = values;
        }
        return commands;
    }
}
