package com.zenritia.consigno.sdk.core.cli;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenritia.consigno.api.exceptions.APIInitializationException;
import com.zenritia.consigno.sdk.core.SDK;
import com.zenritia.consigno.sdk.core.SDKUtils;
import com.zenritia.consigno.sdk.core.exceptions.SdkError;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;

import java.lang.reflect.Field;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * Command-line launcher of the SDK: {@code <command> -option value ...}, where the commands are the
 * {@link CLI} classes, each a prototype bean of the SDK context. The command's
 * {@link ActionResponse} goes out as JSON on stdout; the exit code is 0 when its code is 0, else 1.
 * Logs go to stderr, except the logger "SDKCLI", which is the command's own output (stdout).
 */
public final class SDKCLI {

    static {
        // Before any logger is made: the launcher's logging settings, unless the caller gives some.
        if (System.getProperty("logback.configurationFile") == null) {
            System.setProperty("logback.configurationFile", "consigno-sdk-cli-logback.xml");
        }
        // The CMS classes ask for the "BC" provider by name.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Static initializers run in source order, so the logging property above is set before this
     * first logger is made.
     */
    private static final Logger logger = LoggerFactory.getLogger(SDKCLI.class);
    /**
     * Scanned once, when the class loads. Every launch and every help listing reuses it.
     */
    private static final List<Class<?>> CLASSES = scan();

    private SDKCLI() {
    }

    public static void main(String[] args) {
        // The SDK's scheduler threads keep the JVM alive, so the exit is explicit.
        System.exit(launch(args).getCode() == 0 ? 0 : 1);
    }

    /**
     * Help for an unknown command, then the SDK start (non-server mode) and the licence check; a
     * refused licence is the printed response. The rest is {@link #run(String[])}.
     */
    static ActionResponse launch(String[] args) {
        // The help is given before init, so an unknown command needs neither a started SDK nor a
        // licence.
        if (command(args) == null) {
            return help();
        }
        try {
            SDK.INSTANCE.init();
            SDK.INSTANCE.license(SDKUtils.getSysProperty(SDK.Constants.SYSPROP_LICENSE));
        } catch (SdkException e) {
            return print(new ActionResponse(e));
        } catch (APIInitializationException e) {
            // The initialization error keeps its own code, and the caller sees it as the response
            // code.
            return print(new ActionResponse(e.getError().getCode(), e.getMessage()));
        }
        return run(args);
    }

    /**
     * Runs the command named by the first argument on a started and licensed SDK: gets its bean,
     * fills its {@link CLIOption} fields from the options, runs it and prints its response.
     */
    static ActionResponse run(String[] args) {
        Class<?> type = command(args);
        if (type == null) {
            return help();
        }
        try {
            Options options = new Options();
            // Type-level options of all scanned classes go into one set, so each of them parses
            // for every command. Only the command's own fields receive values.
            for (Class<?> declaring : CLASSES) {
                for (CLIOption declared : AnnotationUtils.getRepeatableAnnotations(declaring, CLIOption.class, CLIOptions.class)) {
                    options.addOption(option(declared, declared.args()));
                }
            }
            // The command's fields: an option declared on a type keeps its settings; a string
            // option declared only on the field takes a value too.
            List<Field> fields = new ArrayList<>();
            // Superclasses are walked too, so option fields inherited by a command count.
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    CLIOption declared = field.getAnnotation(CLIOption.class);
                    if (declared != null) {
                        Option option = options.getOption(declared.name());
                        if (option == null) {
                            // An option declared only on a field takes a value unless it is a
                            // boolean without args, which is a bare flag.
                            option = option(declared, declared.args() || field.getType() != boolean.class);
                        }
                        // Options are rebuilt on each call, so this required setting cannot leak
                        // into another command's run.
                        option.setRequired(declared.required());
                        options.addOption(option);
                        fields.add(field);
                    }
                }
            }
            // args[0] is the command name, so parsing starts after it.
            CommandLine line = new DefaultParser().parse(options, Arrays.copyOfRange(args, 1, args.length));
            // Leftover positional arguments are refused unless the command's CLI annotation allows
            // them.
            if (!type.getAnnotation(CLI.class).args() && !line.getArgList().isEmpty()) {
                throw new ParseException("Unexpected arguments: " + line.getArgList());
            }

            Object command = SDK.INSTANCE.getBean(type);
            for (Field field : fields) {
                String name = field.getAnnotation(CLIOption.class).name();
                // An option that is not given leaves the field at the bean's own value.
                if (line.hasOption(name)) {
                    field.setAccessible(true);
                    if (field.getType() == String[].class) {
                        field.set(command, line.getOptionValues(name));
                    } else if (field.getType() == boolean.class) {
                        // A bare flag means true. Otherwise parseBoolean applies, so only "true"
                        // (any case) is true: "-encapsulate false" or "-encapsulate yes" both give
                        // false.
                        field.set(command, line.getOptionValue(name) == null || Boolean.parseBoolean(line.getOptionValue(name)));
                    } else {
                        // Any other field type is set with the raw string. Field.set rejects a
                        // non-String field with IllegalArgumentException, which reaches the
                        // generic catch.
                        field.set(command, line.getOptionValue(name));
                    }
                }
            }
            return print(((ICLIExecutable) command).execute());
        } catch (ParseException e) {
            // Parser failures (a missing required option, an unknown option, leftover arguments)
            // become INVALID_ARGUMENTS with the parser's message, for example "Missing required
            // option: in".
            return print(new ActionResponse(new SdkException(SdkError.INVALID_ARGUMENTS, e.getMessage())));
        } catch (Exception e) {
            // args[0] exists here, because a command was found from it.
            logger.error("An error occurred while running the command " + args[0], e);
            return print(new ActionResponse(SdkException.fromException(e)));
        }
    }

    private static Option option(CLIOption aDeclaration, boolean hasArg) {
        Option option = new Option(aDeclaration.name(), hasArg, aDeclaration.desc());
        if (aDeclaration.multiValues()) {
            option.setArgs(Option.UNLIMITED_VALUES);
        }
        option.setOptionalArg(aDeclaration.optionalArg());
        return option;
    }

    /** The command class named by the first argument, or null. */
    private static Class<?> command(String[] args) {
        // No arguments at all count as an unknown command.
        return args.length == 0 ? null : commands().get(args[0]);
    }

    private static Map<String, Class<?>> commands() {
        // The TreeMap sorts the help by name. If two classes share a name, the last one scanned
        // wins.
        Map<String, Class<?>> commands = new TreeMap<>();
        for (Class<?> c : CLASSES) {
            if (c.getAnnotation(CLI.class) != null) {
                commands.put(c.getAnnotation(CLI.class).name(), c);
            }
        }
        return commands;
    }

    /** The classes of the SDK that are commands or declare options on their type. */
    private static List<Class<?>> scan() {
        // Without the default filters, only classes carrying one of the three annotations are
        // found.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(CLI.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(CLIOptions.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(CLIOption.class));
        List<Class<?>> classes = new ArrayList<>();
        for (BeanDefinition bd : scanner.findCandidateComponents("com.zenritia.consigno.sdk")) {
            classes.add(ClassUtils.resolveClassName(bd.getBeanClassName(), SDKCLI.class.getClassLoader()));
        }
        return classes;
    }

    private static ActionResponse help() {
        StringBuilder help = new StringBuilder("Usage: <command> -option value ...\nCommands:\n");
        for (Map.Entry<String, Class<?>> command : commands().entrySet()) {
            // Names are padded to 20 columns. A longer name pushes its description right, still
            // after one space.
            help.append(String.format("  %-20s %s%n", command.getKey(), command.getValue().getAnnotation(CLI.class).desc()));
        }
        // The help is printed as text here, not through print. The response carries the same text
        // with INVALID_ARGUMENTS.
        System.out.print(help);
        return new ActionResponse(SdkError.INVALID_ARGUMENTS.getCode(), help.toString());
    }

    private static ActionResponse print(ActionResponse aResponse) {
        try {
            System.out.println(new ObjectMapper().writeValueAsString(aResponse));
            return aResponse;
        } catch (JsonProcessingException e) {
            logger.error("An error occurred while writing the response " + aResponse, e);
            // A response that cannot be serialized is replaced by one built from the serialization
            // error.
            return print(new ActionResponse(SdkException.fromException(e)));
        }
    }
}
