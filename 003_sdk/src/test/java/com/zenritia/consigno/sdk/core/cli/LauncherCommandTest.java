/*
 * Tests of the launcher's own commands. Most go through CommandFixture.run, which calls SDKCLI.run
 * after the licence step and reads the last stdout line as the JSON response. The help and licence
 * tests call SDKCLI.launch instead and capture stdout themselves. All tests share the fixture's
 * temporary folder and system properties. A test that changes process-wide state (System.in,
 * CSA_LICENSE) restores it in a finally block so the other tests see the fixture's setup.
 */
package com.zenritia.consigno.sdk.core.cli;

import static com.zenritia.consigno.sdk.core.cli.CommandFixture.CHAIN;
import static com.zenritia.consigno.sdk.core.cli.CommandFixture.DIR;
import static com.zenritia.consigno.sdk.core.cli.CommandFixture.PDF;
import static com.zenritia.consigno.sdk.core.cli.CommandFixture.run;
import static com.zenritia.consigno.sdk.core.cli.CommandFixture.stdout;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.entrust.toolkit.credentials.UALUtil;
import com.zenritia.consigno.api.exceptions.ApiInitializationError;
import com.zenritia.consigno.sdk.core.cli.CommandFixture.Output;
import com.zenritia.consigno.sdk.core.exceptions.SdkError;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

/**
 * The launcher's start (help, licence) and its other commands: listdevices, createual and
 * verifyrequirement.
 */
class LauncherCommandTest {

    @Test
    void listdevicesListsTheCapiStore() throws Exception {
        // The fixture writes capi.p12 holding the signer's key and chain, and a system property
        // points the CAPI store at it. One device is expected, named by the SHA-1 hex of the leaf
        // certificate's encoding.
        Output r = run("listdevices", "-devicetype", "mscapi", "-device", "all");
        assertEquals(0, r.code(), r.text());
        assertEquals(1, r.json().get("response").size(), r.text());
        assertEquals(DigestUtils.sha1Hex(CHAIN[0].getEncoded()), r.json().at("/response/0/device").asText(), r.text());
    }

    @Test
    void createualSealsTheSecretReadFromStdin() throws Exception {
        InputStream stdin = System.in;
        // createual reads the secret from stdin, so stdin is swapped for a stream holding one line
        // and restored even if the run throws.
        System.setIn(new ByteArrayInputStream("a secret\n".getBytes(StandardCharsets.UTF_8)));
        Output r;
        try {
            r = run("createual", "-out", DIR.resolve("created.ual").toString());
        } finally {
            System.setIn(stdin);
        }
        assertEquals(0, r.code(), r.text());
        try (InputStream ual = new FileInputStream(DIR.resolve("created.ual").toFile())) {
            // Reading the UAL back must give the typed text without its trailing newline.
            assertEquals("a secret", new String(UALUtil.extractPassword(ual).getPassword().toCharArray()));
        }
    }

    @Test
    void verifyrequirementReportsEachRequirement() throws Exception {
        Output r = run("verifyrequirement");
        // The code is 0 even though a connection check fails: each check's outcome is only in the
        // printed report.
        assertEquals(0, r.code(), r.text());
        // The report is the command's output: the hosts named by the checks are not reachable
        // here, the SDK's folder is writable.
        assertTrue(r.text().contains("Connection to web.example:443 --> Failed"), r.text());
        assertTrue(r.text().matches("(?s).*Permission to write to .* --> Passed.*"), r.text());
    }

    @Test
    void missingRequiredOptionOrUnexpectedArgumentIsRefused() throws Exception {
        Output r = run("validatepdf");
        assertEquals(SdkError.INVALID_ARGUMENTS.getCode(), r.code());
        // The message must name the missing option, which the parser reports without its dash.
        assertTrue(r.json().get("msg").asText().contains("Missing required option: in"), r.text());
        // A stray positional argument and an undeclared option are both refused with the same
        // code.
        assertEquals(SdkError.INVALID_ARGUMENTS.getCode(), run("validatepdf", "-in", PDF, "extra").code());
        assertEquals(SdkError.INVALID_ARGUMENTS.getCode(), run("validatepdf", "-in", PDF, "-unknown", "x").code());
    }

    @Test
    void unknownCommandPrintsTheHelp() throws Exception {
        // launch, unlike run, prints the help for an unknown command; the code still reports
        // invalid arguments.
        String help = stdout(() -> assertEquals(SdkError.INVALID_ARGUMENTS.getCode(), SDKCLI.launch(new String[] { "nosuchcommand" }).getCode()));
        assertTrue(help.matches("(?s).*signpdf +Signs a PDF\\..*"), help);
        assertTrue(help.contains("createual") && help.contains("listdevices") && help.contains("verifyrequirement"), help);
        // The help is plain text, so no JSON brace may appear in it.
        assertFalse(help.contains("{"), help);
    }

    @Test
    void refusedLicenceStopsTheLauncher() throws Exception {
        // An unreadable licence makes the launcher stop before any command runs; the property is
        // cleared afterwards so later tests start the normal way.
        System.setProperty("CSA_LICENSE", "not-a-licence");
        try {
            String out = stdout(() -> assertEquals(ApiInitializationError.ACL_NOT_FOUND.getCode(),
                    SDKCLI.launch(new String[] { "createual", "-out", DIR.resolve("never.ual").toString() }).getCode()));
            // The refusal is printed as the JSON response itself, starting with its code.
            assertTrue(out.startsWith("{\"code\":" + ApiInitializationError.ACL_NOT_FOUND.getCode() + ",\"msg\":"), out);
            // createual never ran, so its output file must not exist.
            assertFalse(Files.exists(DIR.resolve("never.ual")));
        } finally {
            System.clearProperty("CSA_LICENSE");
        }
    }
}
