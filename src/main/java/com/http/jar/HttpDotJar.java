/*
 * Parses command-line flags with Commons CLI and, when start is given without help, builds and
 * runs an embedded Jetty server that serves static files from one or more merged folders. main
 * passes the port, the welcome files and the folders to ServerBuilder in that order, then starts
 * the server and blocks in join until it stops. A parse error is printed to standard error, and no
 * server is started.
 */
package com.http.jar;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;

public class HttpDotJar {
    private static Option help;
    private static Option start;
    private static Option port;
    private static Option filesBase;
    private static Option welcomeFiles;

    private static Options options;

    static {
        // Options are built through OptionBuilder's static methods, which the suppression covers.
        // All five land in the shared Options that both parsing and the help text use.
        @SuppressWarnings("static-access")
        final Option helpOpt = OptionBuilder.withDescription("Help information").create("help");
        help = helpOpt;

        @SuppressWarnings("static-access")
        final Option startOpt = OptionBuilder.withDescription("Use to start server").create("start");
        start = startOpt;

        // hasArgs lets --port take several values, but main reads only the first through
        // getOptionValue.
        @SuppressWarnings("static-access")
        final Option portOpt = OptionBuilder.withLongOpt("port")
                .withDescription("Run server on PORT. Default is 8082")
                .hasArgs()
                .withArgName("PORT")
                .create();
        port = portOpt;

        // Takes a single argument; main splits it on commas, so "a,b" serves both folders a and b.
        @SuppressWarnings("static-access")
        final Option filesBaseOpt = OptionBuilder.withLongOpt("files.base")
                .hasArg().withArgName("FOLDER1,FOLDER2,...,FOLDERN")
                .withDescription("Merge all files in all specified FOLDERS. Use current folder by default.")
                .create();
        filesBase = filesBaseOpt;

        @SuppressWarnings("static-access")
        final Option welcomeFileOpt = OptionBuilder.withLongOpt("welcome.file")
                .hasArg().withArgName("FILE")
                .withDescription("Use as welcome file")
                .create();
        welcomeFiles = welcomeFileOpt;

        options = new Options().addOption(help)
                .addOption(port)
                .addOption(filesBase)
                .addOption(start)
                .addOption(welcomeFiles);
    }

    public static void main( final String[] args ) throws Exception {
        final CommandLineParser parser = new GnuParser();
        try {
            final CommandLine line = parser.parse( options, args );

            // Running with no flags prints usage, and so does "-start -help", since help wins over
            // start.
            if (!line.hasOption("start") || line.hasOption("help")) {
                final HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp( "http.jar", options );
            } else {
                final ServerBuilder serverBuilder = new ServerBuilder();
                // Without --port the server listens on 8082. A null welcome-file list leaves the
                // builder's empty default in place, and files.base defaults to the current folder.
                final Server server = serverBuilder.withPort(line.hasOption("port") ? line.getOptionValue("port") : "8082")
                        .withWelcomeFiles(line.hasOption("welcome.file") ? line.getOptionValue("welcome.file").split(",") : null)
                        .withFilesBase(line.hasOption("files.base") ? line.getOptionValue("files.base").split(",") : new String[]{"."})
                        .create();
                server.start();
                server.join();
            }
        }
        catch( ParseException exp ) {
            // oops, something went wrong
            System.err.println( "Parsing failed.  Reason: " + exp.getMessage() );
        }
    }

    /**
     * Accumulates settings on one Server. Each with-method mutates it and returns this, and create
     * hands back that same instance.
     */
    static class ServerBuilder {
        private Server server;
        private String[] welcomeFiles;

        public ServerBuilder() {
            server = new Server();
            // Jetty stops the server when the JVM shuts down, for example on Ctrl-C.
            server.setStopAtShutdown(true);
            // Empty by default, so the resource handler gets no welcome files unless some are
            // supplied.
            welcomeFiles = new String[0];
        }

        public ServerBuilder withPort(final String port) {
            SelectChannelConnector connector = new SelectChannelConnector();
            // A non-numeric value such as "abc" throws NumberFormatException, which is not a
            // ParseException and so propagates out of main.
            connector.setPort(Integer.valueOf(port));
            // Each call adds another connector, so calling withPort twice listens on both ports.
            server.addConnector(connector);
            return this;
        }

        public ServerBuilder withWelcomeFiles(final String[] welcomeFiles) {
            if (welcomeFiles != null) this.welcomeFiles = welcomeFiles;
            return this;
        }

        // Uses the welcome files set so far, so call withWelcomeFiles first.
        public ServerBuilder withFilesBase(final String[] filesDirectories) {
            ResourceHandler resourceHandler = new ResourceHandler();
            // When no welcome file matches a requested folder, its contents are listed instead.
            resourceHandler.setDirectoriesListed(true);
            resourceHandler.setWelcomeFiles(welcomeFiles);
            // The folders are merged into one tree, and a path is looked up in them in the order
            // given.
            resourceHandler.setBaseResource(new ResourceCollection(filesDirectories));

            HandlerList handlers = new HandlerList();
            // DefaultHandler answers requests the ResourceHandler leaves unhandled, such as
            // missing files.
            handlers.setHandlers(new Handler[] { resourceHandler, new DefaultHandler() });
            // This replaces any earlier handler, so only the last withFilesBase call takes effect.
            server.setHandler(handlers);
            return this;
        }

        public Server create() {
            return server;
        }
    }
}
